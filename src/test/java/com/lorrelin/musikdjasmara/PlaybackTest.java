/*
 * Robolectric tests that drive the Audio605213 screen and the AudioService it works with, through
 * row taps, button clicks, menu items and seek-bar callbacks, then check the service state and the
 * views. Before each test, openScreen makes every track report a 3000 ms length, makes the stream
 * URL throw when opened, and builds a screen with start. The helpers tapRow, press and menu each
 * end with host.run() before the test asserts. idle moves the main looper clock forward to reach
 * timed behaviour: progress updates, the end of a 3 s track and the blinking time. The last test
 * checks Playlist on its own, with no screen.
 */
package com.lorrelin.musikdjasmara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

@RunWith( RobolectricTestRunner.class )
public class PlaybackTest {
    /**
     * Registered in openScreen to fail with an IOException, so a track with this address takes the
     * error path.
     */
    private static final String STREAM_URL = "http://example.com:8000/live";
    private AppHost host;
    private Audio605213 activity;
    private AudioService service;

    @Before
    public void openScreen() {
        // Every track lasts 3 s, except the stream, which cannot be opened.
        ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 3000, 0 ));
        // The throw happens when the player opens this data source, not when the row is tapped, so
        // the service ends up Stopped rather than the tap failing.
        ShadowMediaPlayer.addException( DataSource.toDataSource( STREAM_URL ), new IOException( "no stream" ));
        start();
    }

    /**
     * Builds a fresh host and a fully set-up activity, then takes the AudioService from the host.
     * modeButtonsChangeShowAndKeepTheModes calls this a second time to get a new screen.
     */
    private void start() {
        host = new AppHost();
        ActivityController<Audio605213> controller = Robolectric.buildActivity( Audio605213.class ).setup();
        host.run();
        activity = controller.get();
        service = host.service( AudioService.class );
        // Rows exist as children only after a layout, and tapRow relies on them.
        layOutList( 800 );
    }

    /**
     * Measures and lays out the list by hand at 480 px wide and the given height. 800 px fits
     * every row, while 100 px leaves only about two rows visible, which the goto test needs.
     */
    private void layOutList( int height ) {
        RecyclerView list = activity.findViewById( R.id.recycler );
        list.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( height, View.MeasureSpec.EXACTLY ));
        list.layout( 0, 0, 480, height );
    }

    /**
     * index counts laid-out children, so it matches the adapter position only while the list is
     * scrolled to the top.
     */
    private void tapRow( int index ) {
        RecyclerView list = activity.findViewById( R.id.recycler );
        list.getChildAt( index ).performClick();
        host.run();
    }

    private void press( int id ) {
        activity.findViewById( id ).performClick();
        host.run();
    }

    /**
     * Builds a context-menu item whose item id is the track index and whose group id is given
     * separately, and passes it straight to the activity with no menu on screen.
     */
    private void menu( int group, int track ) {
        RoboMenuItem item = new RoboMenuItem( track );
        item.setGroupId( group );
        activity.onContextItemSelected( item );
        host.run();
    }

    private String text( int id ) {
        return ( (TextView)activity.findViewById( id )).getText().toString();
    }

    /**
     * Advances the main looper clock by millis and runs every task that falls due within that
     * time.
     */
    private void idle( long millis ) {
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tapRow( 1 );
        assertEquals( AudioService.PlayerState.Playing, service.getState() );
        // The duration from the media info provider feeds both views: 3000 ms is shown as "0:03"
        // and becomes the seek bar maximum of 3000.
        assertEquals( "Tone E", text( R.id.track_title ));
        assertEquals( "0:03", text( R.id.time_total ));
        assertEquals( 3000, ( (SeekBar)activity.findViewById( R.id.seekbar )).getMax() );
        assertEquals( View.VISIBLE, activity.findViewById( R.id.pause ).getVisibility() );
        assertEquals( View.GONE, activity.findViewById( R.id.play ).getVisibility() );
        // Tapping a second row replaces the track that is playing, so the title and the service's
        // current item both follow.
        tapRow( 0 );
        assertEquals( "Tone A", text( R.id.track_title ));
        assertEquals( "Tone A", service.getCurrentItem().title );
    }

    @Test
    public void transportButtonsActOnTheService() {
        // On a fresh screen, play starts the first track.
        press( R.id.play );
        assertEquals( "Tone A", text( R.id.track_title ));
        assertEquals( View.VISIBLE, activity.findViewById( R.id.pause ).getVisibility() );
        press( R.id.pause );
        assertEquals( AudioService.PlayerState.Paused, service.getState() );
        assertEquals( View.VISIBLE, activity.findViewById( R.id.play ).getVisibility() );
        press( R.id.play );
        assertEquals( AudioService.PlayerState.Playing, service.getState() );
        press( R.id.next );
        assertEquals( "Tone E", text( R.id.track_title ));
        press( R.id.prev );
        assertEquals( "Tone A", service.getTitle() );
        // Stop is an options-menu item rather than a button, so the host is run by hand
        // afterwards.
        activity.onOptionsItemSelected( new RoboMenuItem( R.id.stop ));
        host.run();
        assertEquals( AudioService.PlayerState.Stopped, service.getState() );
    }

    @Test
    public void withAnotherPlaylistPlayingPrevAndNextOnlyMoveTheCursor() {
        // The service is given a one-track playlist with a different path before any button is
        // pressed.
        Playlist.Builder other = new Playlist.Builder( activity );
        other.path = "Other/playlist";
        other.setTracks( new String[] { "x.wav" }, new String[] { "X" }, new String[] { "" }, new String[] { "asset" } );
        service.setPlaylist( other.build() );
        press( R.id.next );
        press( R.id.next );
        // Because the service holds the other playlist, next does not start playback; it only
        // moves the cursor of the playlist shown on screen.
        assertEquals( AudioService.PlayerState.Stopped, service.getState() );
        // The adapter's own playlist is read directly, because the service's playlist is the other
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter)( (RecyclerView)activity.findViewById( R.id.recycler )).getAdapter();
        assertEquals( 1, adapter.playlist.getCurrentIndex() );
        press( R.id.prev );
        assertEquals( 0, adapter.playlist.getCurrentIndex() );
    }

    @Test
    public void seekBarSeeksFollowsPlaybackAndTheTimeBlinksWhilePaused() {
        tapRow( 0 );
        SeekBar seekBar = activity.findViewById( R.id.seekbar );
        // fromUser true makes the callback act as a drag by the user, which asks the service to
        // seek to 1500 ms.
        shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 1500, true );
        host.run();
        assertEquals( 1500, service.getPosition() );
        // 1500 ms is shown as "0:01", so the seconds are truncated, not rounded.
        assertEquals( "0:01", text( R.id.time_current ));
        idle( 1000 );
        // One second of playback after the seek puts the position near 2500 ms, which passes 2000
        // and shows "0:02".
        assertTrue( seekBar.getProgress() > 2000 );
        assertEquals( "0:02", text( R.id.time_current ));
        press( R.id.pause );
        View time = activity.findViewById( R.id.time_current );
        // While paused, the current time toggles every 500 ms: it is hidden after the first half
        // second and shown again after the second.
        idle( 500 );
        assertEquals( View.INVISIBLE, time.getVisibility() );
        idle( 500 );
        assertEquals( View.VISIBLE, time.getVisibility() );
    }

    @Test
    public void modeButtonsChangeShowAndKeepTheModes() {
        press( R.id.indicator_shuffle );
        assertEquals( "Shuffle is on", ShadowToast.getTextOfLatestToast() );
        assertEquals( Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().playlistMode );
        press( R.id.play );
        // With shuffle on, play starts the track that comes first in shuffleOrder, not row 0.
        assertEquals( service.getPlaylist().getItem( service.getPlaylist().shuffleOrder.get( 0 )).title, service.getTitle() );
        press( R.id.indicator_repeat );
        assertEquals( "Repeating current song", ShadowToast.getTextOfLatestToast() );
        ImageButton shuffle = activity.findViewById( R.id.indicator_shuffle );
        ImageButton repeat = activity.findViewById( R.id.indicator_repeat );
        // When both modes are on, the two indicators carry equal color filters, so they are tinted
        // alike.
        assertEquals( repeat.getColorFilter(), shuffle.getColorFilter() );
        activity.onOptionsItemSelected( new RoboMenuItem( R.id.repeat_mode_all ));
        activity.onOptionsItemSelected( new RoboMenuItem( R.id.shuffle_mode_off ));
        // Repeat-all with shuffle off leaves the two indicators with different filters.
        assertFalse( repeat.getColorFilter().equals( shuffle.getColorFilter() ));
        // The new screen and host still report the modes chosen here, so the modes outlast the
        // activity instance.
        start();
        assertEquals( Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode );
        assertEquals( Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylist().playlistMode );
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        activity.onOptionsItemSelected( new RoboMenuItem( R.id.repeat_mode_single ));
        tapRow( 1 );
        // 3000 ms is exactly one track length, so this idle reaches the end of the track.
        idle( 3000 );
        assertEquals( "Tone E", service.getTitle() );
        assertEquals( AudioService.PlayerState.Playing, service.getState() );
        activity.onOptionsItemSelected( new RoboMenuItem( R.id.repeat_mode_off ));
        idle( 3000 );
        // With repeat off, the end of row 1 moves on to the next track, which is titled "Evening".
        assertEquals( "Evening", service.getTitle() );
        service.getPlaylist().setCurrentIndex( 3 );
        // The last item is overwritten with item 0 so the last row can play; left as it was, its
        // source fails to open, as aTrackThatCannotPlayShowsTheServiceError shows.
        service.getPlaylist().items.set( 3, service.getPlaylist().getItem( 0 ));
        tapRow( 3 );
        idle( 3000 );
        // The end of the last track with repeat off stops playback instead of wrapping.
        assertEquals( AudioService.PlayerState.Stopped, service.getState() );
        activity.onOptionsItemSelected( new RoboMenuItem( R.id.repeat_mode_all ));
        tapRow( 3 );
        idle( 3000 );
        // With repeat-all, the end of the last track wraps to index 0 and keeps playing.
        assertEquals( 0, service.getPlaylist().getCurrentIndex() );
        assertEquals( AudioService.PlayerState.Playing, service.getState() );
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRewinds() {
        menu( 14, 1 );
        assertEquals( "Tone E", service.getTitle() );
        // One second of playback gives the track a position that is not zero, so the rewind that
        // follows can be checked.
        idle( 1000 );
        menu( 18, 1 );
        assertEquals( 0, service.getPosition() );
        menu( 16, 1 );
        assertEquals( AudioService.PlayerState.Paused, service.getState() );
        menu( 15, 0 );
        assertEquals( "Tone A", service.getTitle() );
        menu( 17, 0 );
        assertEquals( AudioService.PlayerState.Stopped, service.getState() );
    }

    @Test
    public void shareSendsTheListeningTextAndGotoShowsTheCurrentTrack() {
        activity.onOptionsItemSelected( new RoboMenuItem( R.id.goto_current_track ));
        // Before any track is current, goto shows this toast instead of scrolling.
        assertEquals( "No current track", ShadowToast.getTextOfLatestToast() );
        menu( 4, 2 );
        Intent sent = shadowOf( activity ).getNextStartedActivity();
        assertEquals( Intent.ACTION_SEND, sent.getAction() );
        // Sharing row 2 from the context menu adds the track's address after its title; the asset
        // track shared below gets the title alone.
        assertEquals( "Listening to Evening https://example.com/audio/evening.mp3", sent.getStringExtra( Intent.EXTRA_TEXT ));
        tapRow( 0 );
        activity.onOptionsItemSelected( new RoboMenuItem( R.id.share ));
        assertEquals( "Listening to Tone A", shadowOf( activity ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ));
        // On a list two rows high, going to the current track brings row 2 into view.
        tapRow( 2 );
        // Shrinking the list to 100 px leaves row 2 out of view before goto is chosen.
        layOutList( 100 );
        activity.onOptionsItemSelected( new RoboMenuItem( R.id.goto_current_track ));
        // The second layout applies the scroll that goto asks for, so the visible positions can be
        // read afterwards.
        layOutList( 100 );
        assertEquals( 2, activity.layoutManager.findLastCompletelyVisibleItemPosition() );
    }

    @Test
    public void aTrackThatCannotPlayShowsTheServiceError() {
        // Row 3's source fails to open, so playback never starts and the title shows the service's
        // error text.
        tapRow( 3 );
        assertEquals( AudioService.PlayerState.Stopped, service.getState() );
        assertEquals( "Unable to play Live radio", text( R.id.track_title ));
    }

    @Test
    public void playlistRulesDecideWhatFollows() {
        Playlist.Builder builder = new Playlist.Builder( activity );
        builder.path = "Rules/list";
        // Only the file array is filled; the other arrays are empty, so the three tracks have
        // files and nothing else.
        builder.setTracks( new String[] { "a", "b", "c" }, new String[0], new String[0], new String[0] );
        Playlist p = builder.build();
        p.setCurrentIndex( 2 );
        // At the last index with no repeat mode set, the end of a track does not advance, but a
        // manual next wraps round to 0.
        assertFalse( p.advance( Playlist.AdvanceReason.TRACK_ENDED ));
        assertTrue( p.advance( Playlist.AdvanceReason.MANUAL ));
        assertEquals( 0, p.getCurrentIndex() );
        // previous wraps too, going from index 0 back to the last index, 2.
        assertTrue( p.previous() );
        assertEquals( 2, p.getCurrentIndex() );
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue( p.advance( Playlist.AdvanceReason.TRACK_ENDED ));
        assertEquals( 0, p.getCurrentIndex() );
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes a track end return true while staying on the same index, 0.
        assertTrue( p.advance( Playlist.AdvanceReason.TRACK_ENDED ));
        assertEquals( 0, p.getCurrentIndex() );
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // A fixed order is set so the moves can be traced: index 0 sits at position 1 of [1, 0,
        // 2].
        p.shuffleOrder = Arrays.asList( 1, 0, 2 );
        assertTrue( p.advance( Playlist.AdvanceReason.MANUAL ));
        // A manual next takes the entry after position 1, which is 2; previous then goes back to
        // position 1, which is 0.
        assertEquals( 2, p.getCurrentIndex() );
        assertTrue( p.previous() );
        assertEquals( 0, p.getCurrentIndex() );
        p.shuffle();
        // Reshuffling puts the current index, 0, first and keeps all three entries.
        assertEquals( Integer.valueOf( 0 ), p.shuffleOrder.get( 0 ));
        assertEquals( 3, p.shuffleOrder.size() );
    }
}
