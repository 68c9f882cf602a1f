/*
 * Robolectric tests for Audio605213_PlaylistManager, the service that saves, loads, expands and
 * cancels playlist jobs on a JSON file in the app files directory, and for how the screen and
 * AudioService use it. setUp registers a local receiver that appends each broadcast to seen as its
 * last action segment plus any STATUS extra. handle also appends every status the manager writes
 * to its shared preferences, as readStatus reports it. Each test can then compare a single ordered
 * string of statuses and broadcasts. save writes the file through the playlist's own loader and
 * moves savedAtMillis back, which drives the age checks that LOAD applies.
 */
package com.lorrelin.musikdjasmara;

import static com.lorrelin.musikdjasmara.Audio605213_PlaylistManager.readStatus;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest {
    /**
     * File name passed with every job as the FILENAME extra and read back by savedFile.
     */
    private static final String FILE = "Audio605213_playlist.json";
    /**
     * Key prefix for every extra the manager reads and for the STATUS extra on its broadcasts.
     */
    private static final String EXTRA = "com.lorrelin.musikdjasmara.PlaylistManager.extra.";
    /**
     * Only the stored address of the second, url-type track; the one test that fetches a track
     * runs its own local server instead.
     */
    private static final String URL = "http://127.0.0.1:9/b.mp3";
    private static final long HOUR = 3600000L;
    private AppHost host;
    private Application app;
    // Statuses the manager stores and the broadcasts it sends ("ACTION:STATUS"), in order
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        // Each of the five names is registered under the manager's action prefix followed by
        // "broadcast.".
        for ( String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction( Audio605213_PlaylistManager.getActionPrefix() + "broadcast." + b );
        // Added so that broadcasts carrying the default category still match this filter.
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                String status = intent.getStringExtra( EXTRA + "STATUS" );
                // For example, an action ending in ".ERROR" with STATUS ERROR_SAVING is recorded
                // as "ERROR:ERROR_SAVING", and one ending in ".PLAYLIST_SAVED" with no status as
                // "PLAYLIST_SAVED".
                seen.add( intent.getAction().substring( intent.getAction().lastIndexOf( '.' ) + 1 ) + ( status != null ? ":" + status : "" ));
            }
        }, filter );
        ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 1000, 0 ));
    }

    /**
     * Two tracks, a local asset and a track at the given url, in a playlist whose path starts with
     * the folder "Audio605213" and whose source is RESOURCES.
     */
    private Playlist twoTracks( String url ) {
        Playlist.Builder b = new Playlist.Builder( app );
        b.path = "Audio605213/playlist_1044968_893159_605213";
        b.source = Playlist.Builder.Source.RESOURCES;
        b.setTracks( new String[] { "tone_a.wav", url }, new String[] { "Tone A", "Remote" }, new String[] { "", "" }, new String[] { "asset", "url" });
        return b.build();
    }

    /** Saves the playlist as the manager does, as if ageMillis ago. */
    private void save( Playlist playlist, long ageMillis ) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistLoader( playlist ).write( new DataOutputStream( bytes ));
        JSONObject json = new JSONObject( new String( bytes.toByteArray(), UTF_8 ));
        // The playlist is serialized, parsed as JSON, and savedAtMillis is moved back by
        // ageMillis. Passing 2 * HOUR gives a file two hours old, past the one-hour limit that
        // loadAcceptsAFileWithinTheAgeOnly sets.
        write( json.put( "savedAtMillis", json.getLong( "savedAtMillis" ) - ageMillis ).toString() );
    }

    private void write( String text ) throws Exception {
        Files.write( new File( app.getFilesDir(), FILE ).toPath(), text.getBytes( UTF_8 ));
    }

    private JSONObject savedFile() throws Exception {
        return new JSONObject( new String( Files.readAllBytes( new File( app.getFilesDir(), FILE ).toPath() ), UTF_8 ));
    }

    private Intent job( String action ) {
        // The action is the manager's prefix plus "action." plus the job name, addressed to the
        // manager class, with FILENAME always set.
        return new Intent( Audio605213_PlaylistManager.getActionPrefix() + "action." + action, null, app, Audio605213_PlaylistManager.class )
                .putExtra( EXTRA + "FILENAME", FILE );
    }

    private Intent expand() {
        // Points the expansion at the four resource arrays it builds tracks from; the tests expect
        // four tracks to come out.
        return job( "EXPAND" ).putExtra( EXTRA + "FILES_RES_ID", R.array.Audio605213_track_files )
                .putExtra( EXTRA + "TITLES_RES_ID", R.array.Audio605213_track_titles )
                .putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio605213_track_descriptions )
                .putExtra( EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio605213_track_types );
    }

    /** Runs the intents on one new manager on this thread, noting each status as readStatus sees it. */
    private String handle( Intent... intents ) {
        // The manager is created but never started, so each job runs synchronously on the test
        // thread.
        Audio605213_PlaylistManager manager = Robolectric.buildService( Audio605213_PlaylistManager.class ).create().get();
        SharedPreferences prefs = app.getSharedPreferences( "com.lorrelin.musikdjasmara.Audio605213.PlaylistManager", 0 );
        // Each change to the manager's preferences records the status readStatus reports at that
        // moment, so statuses and broadcasts interleave in the order they happen.
        SharedPreferences.OnSharedPreferenceChangeListener listener = ( p, key ) -> seen.add( readStatus( app ).name() );
        prefs.registerOnSharedPreferenceChangeListener( listener );
        for ( Intent intent : intents ) {
            // CANCEL goes through onStartCommand and every other job goes straight to
            // onHandleIntent, so a cancel listed first reaches the manager before the job it
            // should end.
            if ( intent.getAction().endsWith( "CANCEL" ))
                manager.onStartCommand( intent, 0, 1 );
            else
                manager.onHandleIntent( intent );
        }
        // Local broadcasts are delivered through the main looper, so they appear in seen only
        // after this idle.
        shadowOf( Looper.getMainLooper() ).idle();
        prefs.unregisterOnSharedPreferenceChangeListener( listener );
        String result = seen.toString();
        // Clearing here makes the next call start from an empty list.
        seen.clear();
        return result;
    }

    private ActivityController<Audio605213> open() {
        // host.run lets the jobs the screen starts while opening finish before the test looks.
        ActivityController<Audio605213> c = Robolectric.buildActivity( Audio605213.class ).setup();
        host.run();
        return c;
    }

    @Test
    public void saveWritesTheCurrentPlaylistAsJsonOrReportsAnError() throws Exception {
        Audio605213_PlaylistManager.setCurrentPlaylist( twoTracks( URL ));
        assertEquals( "[SAVING, SAVED, PLAYLIST_SAVED]", handle( job( "SAVE" )));
        assertEquals( 2, savedFile().getJSONArray( "items" ).length() );
        // The stored timestamp must lie within an hour of now, so it was taken at save time.
        assertTrue( Math.abs( System.currentTimeMillis() - savedFile().getLong( "savedAtMillis" )) < HOUR );
        Audio605213_PlaylistManager.setCurrentPlaylist( null );
        // With no current playlist, saving fails, and the failure is both stored as a status and
        // broadcast on the ERROR action.
        assertEquals( "[SAVING, ERROR_SAVING, ERROR:ERROR_SAVING]", handle( job( "SAVE" )));
    }

    @Test
    public void loadAcceptsAFileWithinTheAgeOnly() throws Exception {
        // The same one-hour limit is used for all four loads below, with only the file changing.
        Intent load = job( "LOAD" ).putExtra( EXTRA + "MAX_AGE_MILLISECS", HOUR );
        assertEquals( "[LOADING, NOT_FOUND, PLAYLIST_NOT_LOADED:NOT_FOUND]", handle( load ));
        save( twoTracks( URL ), 2 * HOUR );
        assertEquals( "[LOADING, STALE, PLAYLIST_NOT_LOADED:STALE]", handle( load ));
        // The JSON stops after the opening of the items array, so parsing fails.
        write( "{\"savedAtMillis\": 1, \"items\": [" );
        assertEquals( "[LOADING, ERROR_LOADING, PLAYLIST_NOT_LOADED:ERROR_LOADING]", handle( load ));
        save( twoTracks( URL ), HOUR / 2 );
        // A file half an hour old is within the limit, loads, and becomes the current playlist
        // with both tracks.
        assertEquals( "[LOADING, FRESH, PLAYLIST_LOADED]", handle( load ));
        assertEquals( 2, Audio605213_PlaylistManager.getCurrentPlaylist().size() );
    }

    @Test
    public void cancelEndsALoadOrAnExpansionUnderWay() throws Exception {
        save( twoTracks( URL ), 0 );
        // The file is fresh, yet the earlier cancel turns the load into CANCELLED_LOADING, and
        // PLAYLIST_LOADED is never broadcast.
        assertEquals( "[LOADING, FRESH, CANCELLED_LOADING, ERROR:CANCELLED_LOADING]", handle( job( "CANCEL" ), job( "LOAD" )));
        Audio605213_PlaylistManager.setCurrentPlaylist( twoTracks( URL ));
        // A cancelled expansion stops after EXPANDING, with no expanded status.
        assertEquals( "[EXPANDING, CANCELLED_EXPANDING, ERROR:CANCELLED_EXPANDING]", handle( job( "CANCEL" ), expand() ));
    }

    @Test
    public void expandBuildsFromTheTrackArraysOnTheWorkerKeepingFolderAndSource() throws Exception {
        Playlist base = twoTracks( URL );
        base.sourceName = "Radio";
        Audio605213_PlaylistManager.setCurrentPlaylist( base );
        // Unlike handle, host.start runs the job, and SAVE_AFTER_EXPANDING makes a save broadcast
        // follow the expansion.
        host.start( expand().putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true ));
        assertEquals( "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString() );
        Playlist expanded = Audio605213_PlaylistManager.getCurrentPlaylist();
        assertEquals( "Live radio", expanded.getItem( 3 ).title );
        // The folder comes from the base path "Audio605213/…", and sourceName "Radio" and the
        // RESOURCES source carry over from the base playlist.
        assertEquals( "Audio605213 Radio RESOURCES", expanded.folder + " " + expanded.sourceName + " " + expanded.sourceType );
        assertEquals( 4, savedFile().getJSONArray( "items" ).length() );
    }

    @Test
    public void screenLoadsTheSavedPlaylistAndRefreshExpandsAndSavesIt() throws Exception {
        save( twoTracks( URL ), HOUR );
        ActivityController<Audio605213> c = open();
        // An hour-old file is accepted when the screen opens, and it is saved again right after
        // loading.
        assertEquals( "[PLAYLIST_LOADED, PLAYLIST_SAVED]", seen.toString() );
        RecyclerView.Adapter<?> list = ( (RecyclerView)c.get().findViewById( R.id.recycler )).getAdapter();
        assertEquals( 2, list.getItemCount() );
        MenuItem refresh = shadowOf( c.get() ).getOptionsMenu().findItem( R.id.refresh );
        c.get().onOptionsItemSelected( refresh );
        // While the refresh is running, its menu item shows a ProgressBar; after host.run the
        // action view is removed, and the list holds the four expanded tracks.
        assertTrue( refresh.getActionView() instanceof ProgressBar );
        host.run();
        assertNull( refresh.getActionView() );
        assertEquals( 4, list.getItemCount() );
        assertEquals( 4, savedFile().getJSONArray( "items" ).length() );
    }

    @Test
    public void screenExpandsAFileOverADayOldSavesOnStopAndReloadsOrReexpandsOnRestart() throws Exception {
        // A file 25 hours old is rejected as STALE, so the screen expands the tracks instead.
        save( twoTracks( URL ), 25 * HOUR );
        ActivityController<Audio605213> c = open();
        c.pause().stop();
        host.run();
        c.restart().start().resume();
        host.run();
        // Opening gives the stale result, the expansion and a save; stopping saves once more; the
        // restart loads the file and saves it again.
        assertEquals( "[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", seen.toString() );
        c.pause().stop();
        host.run();
        // Expanded elsewhere without a save: the screen expands again on its return
        host.start( expand().putExtra( EXTRA + "FILENAME", "" ));
        // The expansion run elsewhere leaves EXPANDED as the stored status, which the restart
        // below reads.
        assertEquals( PlaylistStatus.EXPANDED, readStatus( app ));
        seen.clear();
        c.restart().start().resume();
        host.run();
        assertEquals( "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString() );
    }

    @Test
    public void downloadAndPlayHandsTheServiceALoadIntentThatPlaysTheTrack() throws Exception {
        // Port 0 takes any free port, read back below through getAddress().getPort().
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/b.mp3", x -> {
            // Each request is answered with a 4-byte body of zeros.
            x.sendResponseHeaders( 200, 4 );
            x.getResponseBody().write( new byte[4] );
            x.close();
        });
        server.start();
        try {
            // External storage is marked as mounted before the download is tried.
            ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
            Playlist playlist = twoTracks( "http://127.0.0.1:" + server.getAddress().getPort() + "/b.mp3" );
            save( playlist, 0 );
            // The player holds another playlist, so it must ask the manager for this one.
            AudioService service = host.service( AudioService.class );
            Playlist other = twoTracks( URL );
            other.id = "other";
            service.setPlaylist( other );
            ActivityController<Audio605213> c = open();
            RoboMenuItem item = new RoboMenuItem( 1 );
            item.setGroupId( 11 );
            // Cleared so that only the entries caused by the context action are compared.
            seen.clear();
            c.get().onContextItemSelected( item );
            host.run();
            assertEquals( "[PLAYLIST_LOADED, PLAYLIST_SAVED]", seen.toString() );
            assertEquals( "Remote", service.getTitle() );
            // The service ends up holding the saved playlist, matched by id, and plays its remote
            // track.
            assertEquals( playlist.id, service.getPlaylist().id );
            assertEquals( AudioService.PlayerState.Playing, service.getState() );
        }
        finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop( 0 );
        }
    }
}
