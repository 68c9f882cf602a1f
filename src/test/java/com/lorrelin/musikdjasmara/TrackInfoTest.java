/*
 * Checks the track-info dialog (context menu group 6) for five tracks: an asset with tags, a
 * missing asset, a remote file with tags, a stream whose stats page a local server returns, and a
 * stream on a port with no listener. Tags are registered with
 * ShadowMediaMetadataRetriever.addMetadata, keyed by data source. The /7.html handler lets a test
 * set the body (page), hold the answer back (hold) and count requests (hits). ask opens the
 * progress dialog through the menu, shownInfo idles the main looper until a dialog with title_text
 * shows, and assertShows reads its six sections. The shadow classes give back the platform's
 * managed dialogs, so a dialog is shown again after recreate.
 */
package com.lorrelin.musikdjasmara;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * "Track info" (context menu group 6) for each kind of track, with a SHOUTcast stand-in on
 * 127.0.0.1 for the streams.
 */
@RunWith( RobolectricTestRunner.class )
@Config( shadows = { TrackInfoTest.ManagedDialogs.class, TrackInfoTest.ScreenDialogs.class } )
public class TrackInfoTest {
    private static final String NL = System.lineSeparator();
    private HttpServer server;
    private volatile String page;           // body of /7.html; null answers 404
    // The handler waits on this latch. A count of 0 lets it answer at once, and a test swaps in a
    // count of 1 to keep a fetch in flight. It is volatile because the server thread reads it.
    private volatile CountDownLatch hold = new CountDownLatch( 0 );
    // Counts requests to /7.html, showing whether the screen asked the server again or used what
    // it had recorded.
    private final AtomicInteger hits = new AtomicInteger();
    private String base, dead;
    private AppHost host;
    private ActivityController<Audio605213> controller;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // The ten-second limit stops a latch that is never released from blocking the
                // server thread forever; tearDown releases it as well.
                hold.await( 10, TimeUnit.SECONDS );
            } catch ( InterruptedException ignored ) {
            }
            // page is read once, so the status and the body agree even if a test changes page
            // during the request.
            String body = page;
            // -1 means no body for the 404. For 200 the string length equals the byte count only
            // because the body is written as US-ASCII.
            exchange.sendResponseHeaders( body == null ? 404 : 200, body == null ? -1 : body.length() );
            exchange.getResponseBody().write( body == null ? new byte[0] : body.getBytes( StandardCharsets.US_ASCII ));
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The port is bound and then closed when the try ends, so dead names a port that nothing
        // listens on.
        try ( ServerSocket closed = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ))) {
            dead = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        }
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder b = new Playlist.Builder( app );
        b.path = "Audio605213/playlist_1044968_893159_605213";
        b.source = Playlist.Builder.Source.RESOURCES;
        // Indices 0 to 4 are what info(n) uses: asset, missing asset, remote file, live stream,
        // dead stream. The second array holds the titles and the third the descriptions, as
        // assertShows checks.
        b.setTracks( new String[] { "tone_a.wav", "gone.wav", base + "/song.mp3", base + "/live", dead },
                new String[] { "Tone A", "Gone", "Song", "Live", "Dead" },
                new String[] { "Asset text", "Missing text", "Remote text", "Stream text", "Dead text" },
                new String[] { "asset", "asset", "url", "stream", "stream" } );
        b.className = Audio605213.class.getName();
        try ( DataOutputStream out = new DataOutputStream( app.openFileOutput( "Audio605213_playlist.json", 0 ))) {
            new Playlist.PlaylistLoader( b.build() ).write( out );
        }
        host = new AppHost();
        // The controller is kept, not just the activity, so tests can call recreate;
        // controller.get() then returns the new activity.
        controller = Robolectric.buildActivity( Audio605213.class ).setup();
        host.run();
    }

    @After
    public void tearDown() {
        hold.countDown();
        server.stop( 0 );
    }

    @Test
    public void assetTagsAndAnUnopenableAsset() throws Exception {
        // The transform keys an asset descriptor as "asset@" plus its offset, so tags registered
        // here match the source the screen builds from the same asset's descriptor.
        DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
        try ( AssetFileDescriptor afd = controller.get().getAssets().openFd( "Audio605213/tone_a.wav" )) {
            DataSource source = DataSource.toDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
            addMetadata( source, METADATA_KEY_ARTIST, "Ann" );
            addMetadata( source, METADATA_KEY_ALBUM, "Tones" );
        }
        assertShows( info( 0 ), "Tone A", "Ann", "Tones", null, null, "Asset text" );
        // gone.wav has no asset behind it, so only the title and description show and the other
        // headings are hidden.
        assertShows( info( 1 ), "Gone", null, null, null, null, "Missing text" );
    }

    @Test
    public void remoteTags() throws Exception {
        // Remote tags are keyed by the URL string the screen passes to the retriever.
        addMetadata( base + "/song.mp3", METADATA_KEY_ARTIST, "Bea" );
        addMetadata( base + "/song.mp3", METADATA_KEY_YEAR, "1999" );
        assertShows( info( 2 ), "Song", "Bea", null, "1999", null, "Remote text" );
    }

    @Test
    public void streamStatsAndTheDialogOverARecreate() throws Exception {
        // The title field itself holds a comma and the expected title keeps it whole. The expected
        // stats read 5, 9, 100, 4 and 128 from the first, third, fourth, fifth and sixth fields.
        page = "<html><head></head><body>5,1,9,100,4,128,Song, with comma</body></html>";
        String title = "Live" + NL + NL + "Song, with comma";
        String stats = "Stream is online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 9" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps";
        assertShows( info( 3 ), title, null, null, null, stats, "Stream text" );

        // After recreate the managed dialog must be rebuilt with the same content and owned by the
        // new activity, not the destroyed one.
        controller.recreate();
        host.run();
        Dialog d = shownInfo();
        assertSame( controller.get(), d.getOwnerActivity() );
        assertShows( d, title, null, null, null, stats, "Stream text" );
    }

    @Test
    public void badOrSilentServerIsRecordedAndNotAskedAgain() throws Exception {
        page = "busy";                                    // -3
        // "busy" has none of the stats fields, so only the title shows. The URL is still recorded,
        // and asking again makes no second request (hits stays 1).
        assertShows( info( 3 ), "Live", null, null, null, null, "Stream text" );
        assertEquals( base + "/live", controller.get().lastTrackInfoUrl );
        info( 3 );
        assertEquals( 1, hits.get() );

        // A refused connection is recorded as well, replacing the live URL as the last one.
        assertShows( info( 4 ), "Dead", null, null, null, null, "Dead text" );    // nothing listens: -1
        assertEquals( dead, controller.get().lastTrackInfoUrl );
        page = null;                                      // 404 is reported but not recorded
        // After a 404 the next request reaches the server (hits becomes 2), and lastTrackInfoUrl
        // still names the dead stream.
        info( 3 );
        assertEquals( 2, hits.get() );
        assertEquals( dead, controller.get().lastTrackInfoUrl );
    }

    @Test
    public void cancelDropsTheFetchAndAFetchGoesOnOverARecreate() throws Exception {
        page = "1,1,1,10,1,64,Night";
        // The held answer keeps the fetch in flight while the progress dialog is cancelled.
        hold = new CountDownLatch( 1 );
        Dialog progress = ask( 3 );
        // The task is captured before the cancel, so the test can wait until it has finished.
        TrackInfoLoader task = controller.get().trackInfoTask;
        waitFor( () -> hits.get() == 1 );
        progress.cancel();
        hold.countDown();
        waitFor( () -> task.getStatus() == AsyncTask.Status.FINISHED );
        // The task finished and the looper was idled, yet the latest dialog is still the cancelled
        // progress one, so the cancelled result was dropped.
        assertSame( progress, ShadowDialog.getLatestDialog() );     // no info dialog came

        hold = new CountDownLatch( 1 );
        ask( 3 );
        waitFor( () -> hits.get() == 2 );
        // This fetch is held through the recreate and released only afterwards, so its result must
        // reach the new activity's dialog.
        controller.recreate();
        host.run();
        hold.countDown();
        Dialog d = shownInfo();
        assertEquals( "Live" + NL + NL + "Night", ( (TextView)d.findViewById( R.id.title_text )).getText().toString() );
    }

    /** Closes an open dialog, picks "Track info" for a track: the progress dialog shows. */
    private Dialog ask( int track ) {
        Dialog open = ShadowDialog.getLatestDialog();
        // Cancels an info dialog left by an earlier call, so the progress check below sees the new
        // dialog.
        if ( open != null && open.isShowing() )
            open.cancel();
        // The constructor argument sets the item id, which is the track index.
        RoboMenuItem item = new RoboMenuItem( track );
        item.setGroupId( 6 );
        assertTrue( controller.get().onContextItemSelected( item ));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue( progress instanceof ProgressDialog && progress.isShowing() );
        return progress;
    }

    private Dialog info( int track ) throws InterruptedException {
        ask( track );
        return shownInfo();
    }

    private static Dialog shownInfo() throws InterruptedException {
        // The progress dialog has no title_text, so this waits past it until the info dialog is
        // showing.
        waitFor( () -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById( R.id.title_text ) != null );
        return ShadowDialog.getLatestDialog();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    private static void waitFor( BooleanSupplier condition ) throws InterruptedException {
        // Each pass idles the main looper so posted results run, then sleeps 10 ms so server and
        // background threads can move on, failing after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while ( true ) {
            shadowOf( Looper.getMainLooper() ).idle();
            if ( condition.getAsBoolean() )
                return;
            assertTrue( "timed out", System.currentTimeMillis() < end );
            Thread.sleep( 10 );
        }
    }

    /** Checks the info dialog's sections, title to description; null: hidden with its heading. */
    private static void assertShows( Dialog dialog, String... expected ) {
        int[] texts = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
        int[] headings = { R.id.title_text, R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading, R.id.description_heading };
        for ( int i = 0; i < texts.length; i++ ) {
            TextView view = dialog.findViewById( texts[i] );
            // A null expected value means the text is hidden. Its heading must share its
            // visibility; for the title the heading id is the text itself, so that check always
            // holds.
            assertEquals( expected[i], view.getVisibility() == View.VISIBLE ? view.getText().toString() : null );
            assertEquals( view.getVisibility(), dialog.findViewById( headings[i] ).getVisibility() );
        }
    }

    /**
     * Robolectric's ShadowActivity keeps dialogs by id itself: it neither prepares a shown dialog
     * again, nor dismisses on removeDialog, nor keeps dialogs over a recreate. Android's own
     * managed dialogs, which the screen is written for, do all three.
     */
    @Implements( Activity.class )
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The shadowed activity that the reflector calls into.
         */
        @RealObject private Activity activity;

        @Implementation
        protected boolean showDialog( int id, Bundle args ) {
            // @Direct calls Activity's own showDialog, bypassing ShadowActivity's dialog
            // bookkeeping, so the platform's prepare and recreate handling applies.
            return reflector( Real.class, activity ).showDialog( id, args );
        }

        @Implementation
        protected void removeDialog( int id ) {
            // The framework's removeDialog also dismisses the dialog, which the stock shadow does
            // not do.
            reflector( Real.class, activity ).removeDialog( id );
        }
    }

    /**
     * The screen's shadow is made where AppCompatActivity is built; naming that class here makes
     * Robolectric make it anew after a test class with the stock shadows.
     */
    @Implements( AppCompatActivity.class )
    public static class ScreenDialogs extends ManagedDialogs {
    }

    // Reflector view of Activity's own dialog methods, used by ManagedDialogs to reach past the
    // shadow.
    @ForType( Activity.class )
    interface Real {
        @Direct boolean showDialog( int id, Bundle args );

        @Direct void removeDialog( int id );
    }
}
