/*
 * Checks that picking a track from context menu groups 1 to 3 makes it the default ringtone,
 * notification or alarm sound, copied into that sound type's public folder under external storage.
 * open writes a four-track playlist file before the screen is built, starts a local HTTP server
 * that answers only /r.wav, and collects the last part of each broadcast action the ringtone
 * service sends. Permission state is set on the Robolectric shadows before a choice and changed
 * again while answering the screen's requests. choose, answerStorage and answerSettings each end
 * with host.run(), so work started by a step has run before anything is asserted.
 */
package com.lorrelin.musikdjasmara;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** Context menu groups 1-3 on a playlist of tone_a.wav (asset), r.wav (served), c.wav (not served), a stream. */
@RunWith( RobolectricTestRunner.class )
public class SetRingtoneTest {
    static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each received action with everything up to its last dot removed, so a full action name
     * ending in ".ERROR" is kept as "ERROR", in the order the broadcasts arrived.
     */
    final List<String> broadcasts = new ArrayList<>();
    HttpServer server;
    String base;
    AppHost host;
    Audio605213 screen;

    @Before
    public void open() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        // Only /r.wav has a context, so /c.wav and /live get the server's 404.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/r.wav", exchange -> {
            // The declared length of 6 is the byte count of "remote", the bytes the notification
            // test expects in the copied file.
            exchange.sendResponseHeaders( 200, 6 );
            exchange.getResponseBody().write( "remote".getBytes() );
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist.Builder b = new Playlist.Builder( app );
        b.path = "Audio605213/playlist_1044968_893159_605213";
        b.source = Playlist.Builder.Source.RESOURCES;
        b.className = Audio605213.class.getName();
        // Index 0 is an asset, 1 is served, 2 is not served and is found only when a test seeds
        // the cache, and 3 is a stream; these are the track numbers passed to choose.
        String[] files = { "tone_a.wav", base + "/r.wav", base + "/c.wav", base + "/live" };
        b.setTracks( files, files, new String[4], new String[] { "asset", "url", "url", "stream" });
        try ( DataOutputStream out = new DataOutputStream( app.openFileOutput( "Audio605213_playlist.json", 0 ))) {
            new Playlist.PlaylistLoader( b.build()).write( out );
        }
        // Starting state for every test: storage mounted, settings writable, storage permission
        // granted. Tests turn these off to reach the refusal and request paths.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        canWriteSettings( true );
        storage( true );
        host = new AppHost();
        screen = Robolectric.buildActivity( Audio605213.class ).setup().get();
        host.run();
        // Registered after the screen has started, so only broadcasts caused by a test's choices
        // are counted. The filter takes both service actions in the default category.
        LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                broadcasts.add( intent.getAction().replaceAll( ".*\\.", "" ));
            }
        }, new IntentFilter( SetRingtoneService.RINGTONE_SET_BROADCAST ) {{ addAction( SetRingtoneService.ERROR_BROADCAST ); addCategory( Intent.CATEGORY_DEFAULT ); }} );
    }

    @After
    public void stop() {
        server.stop( 0 );
    }

    void canWriteSettings( boolean allowed ) {
        // Write-settings access is an app op for this app's uid and package. MODE_ERRORED is used
        // for "not allowed".
        shadowOf( (AppOpsManager)app.getSystemService( Context.APP_OPS_SERVICE )).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED );
    }

    void storage( boolean granted ) {
        if ( granted )
            shadowOf( app ).grantPermissions( STORAGE );
        else
            shadowOf( app ).denyPermissions( STORAGE );
    }

    /**
     * The group picks the sound type (1 ringtone, 2 notification, 3 alarm, as the tests pair them)
     * and the item id is the track index.
     */
    void choose( int group, int track ) {
        screen.onContextItemSelected( new RoboMenuItem() {{ setGroupId( group ); setItemId( track ); }} );
        host.run();
    }

    /** The default sound of the type has the source's bytes, in a file in the type's public folder. */
    void assertDefault( int type, String folder, byte[] source ) throws IOException {
        // Reads the default sound back through the content resolver, compares every byte, then
        // queries the _data column so that the stored file's parent folder can be checked.
        Uri uri = getActualDefaultRingtoneUri( app, type );
        ContentResolver resolver = app.getContentResolver();
        try ( InputStream in = resolver.openInputStream( uri ); Cursor c = resolver.query( uri, new String[] { "_data" }, null, null, null )) {
            assertArrayEquals( source, in.readAllBytes() );
            assertTrue( c.moveToFirst() );
            assertEquals( new File( Environment.getExternalStorageDirectory(), folder ), new File( c.getString( 0 )).getParentFile() );
        }
    }

    byte[] toneA() throws IOException {
        try ( InputStream in = app.getAssets().open( "Audio605213/tone_a.wav" )) {
            return in.readAllBytes();
        }
    }

    /** Answers the storage request the screen made last. */
    void answerStorage( boolean granted ) {
        ShadowActivity.PermissionsRequest request = shadowOf( screen ).getLastRequestedPermission();
        // The shadow's permission is set before the result is delivered, so the state the screen
        // sees matches the answer. 0 and -1 are the platform's granted and denied codes.
        storage( granted );
        screen.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, new int[] { granted ? 0 : -1 } );
        host.run();
    }

    /** Confirms the dialog and comes back from the settings screen, with the permission or not. */
    void answerSettings( boolean granted ) {
        ( (AlertDialog)ShadowDialog.getLatestDialog()).getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        // Idling runs the click handler, so the settings activity start is recorded before it is
        // read.
        shadowOf( Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf( screen ).getNextStartedActivityForResult();
        assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction() );
        canWriteSettings( granted );
        // The result is RESULT_OK whether or not access was given, so only the app op set just
        // before tells the screen the outcome.
        shadowOf( screen ).receiveResult( settings.intent, Activity.RESULT_OK, null );
        host.run();
    }

    void assertToast( int message, int soundType ) {
        // The expected text is the message format filled with the sound type's name, for example
        // the alarm-sound name in the no-storage message.
        assertEquals( screen.getString( message, screen.getString( soundType )), ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void copiesAssetRemoteAndCachedTracksAndMakesThemTheDefaults() throws Exception {
        // Marks c.wav as cached under the name "c.wav" and writes "cached" at its cache path. The
        // directory is created first, because Files.write does not create parent folders.
        AudioCacheMap cache = AudioCacheService.getCacheMap( "audio_cache.dat" );
        cache.setFilename( base + "/c.wav", "c.wav" );
        cache.setCached( base + "/c.wav", true );
        new File( cache.getDirectory()).mkdirs();
        Files.write( new File( cache.getPath( base + "/c.wav" )).toPath(), "cached".getBytes() );
        // Ringtone from the asset, notification from the served file, alarm from the cache; each
        // success sends one RINGTONE_SET.
        choose( 1, 0 );
        choose( 2, 1 );
        choose( 3, 2 );
        assertEquals( Arrays.asList( "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET" ), broadcasts );
        assertDefault( TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, toneA() );
        assertDefault( TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "remote".getBytes() );
        assertDefault( TYPE_ALARM, Environment.DIRECTORY_ALARMS, "cached".getBytes() );
    }

    @Test
    public void asksForThePermissionsAndGoesOnOnlyWhenGranted() throws Exception {
        canWriteSettings( false );
        storage( false );
        // Both permissions start denied: the settings dialog is answered first and then the
        // storage request, and only after both does the notification sound get set.
        choose( 2, 0 );
        answerSettings( true );
        answerStorage( true );
        assertDefault( TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, toneA() );
        storage( false );
        // A denied storage request stops the alarm. A denied settings screen then stops the
        // ringtone, so both defaults stay null.
        choose( 3, 1 );
        answerStorage( false );
        storage( true );
        canWriteSettings( false );
        choose( 1, 1 );
        answerSettings( false );
        assertNull( getActualDefaultRingtoneUri( app, TYPE_ALARM ));
        assertNull( getActualDefaultRingtoneUri( app, TYPE_RINGTONE ));
    }

    @Test
    public void refusesStreamsPhonelessRingtonesAndMissingStorageAndReportsAFailedCopy() {
        // A stream is refused with a toast before the service is involved, as the broadcast list
        // at the end shows.
        choose( 2, 3 );
        assertToast( R.string.unable_to_set_live_stream, R.string.notification_sound );
        // PHONE_TYPE_NONE makes the screen refuse a ringtone, but not the other types.
        shadowOf( (TelephonyManager)screen.getSystemService( Context.TELEPHONY_SERVICE )).setPhoneType( TelephonyManager.PHONE_TYPE_NONE );
        choose( 1, 0 );
        assertToast( R.string.unable_to_set_ringtone_on_wifi, R.string.ringtone );
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_REMOVED );
        choose( 3, 0 );
        assertToast( R.string.unable_to_set_no_external_storage, R.string.alarm_sound );
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        choose( 3, 2 ); // c.wav is not served and not cached
        // The three refusals send no broadcast; only the failed copy reports ERROR, and no default
        // is set.
        assertEquals( Arrays.asList( "ERROR" ), broadcasts );
        for ( int type : new int[] { TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM })
            assertNull( getActualDefaultRingtoneUri( app, type ));
    }
}
