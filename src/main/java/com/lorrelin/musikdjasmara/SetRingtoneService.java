/*
 * Runs one job at a time on the IntentService worker thread. For each intent it picks the public
 * folder for the requested sound type and opens the track from the assets, the download cache or
 * the network. It then stores the track through the media store and sets it as the system default
 * for that type. On Android Q and later the media store creates the file; before that the file is
 * written directly and then registered. Each intent ends in exactly one local broadcast,
 * RINGTONE_SET with the new URI or ERROR with a message, and both carry the ringtone type.
 */
package com.lorrelin.musikdjasmara;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder and makes it the
 * default sound of that type. Asset tracks are read from the playlist's folder in the assets,
 * downloaded tracks from their cache file, others from their URL.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.lorrelin.musikdjasmara.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.lorrelin.musikdjasmara.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.lorrelin.musikdjasmara.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET_BROADCAST = "com.lorrelin.musikdjasmara.SetRingtoneService.RINGTONE_SET";
    static final String ERROR_BROADCAST = "com.lorrelin.musikdjasmara.SetRingtoneService.ERROR";
    static final String EXTRA_URI = "com.lorrelin.musikdjasmara.SetRingtoneService.URI";
    static final String EXTRA_ERROR_MESSAGE = "com.lorrelin.musikdjasmara.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super( "SetRingtoneService" );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent == null )
            return;
        AudioItem item = intent.getParcelableExtra( EXTRA_AUDIO_ITEM );
        String folder = intent.getStringExtra( EXTRA_AUDIO_FOLDER );
        // With no type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra( EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE );
        Intent result = new Intent();
        // Receivers' filters must list CATEGORY_DEFAULT, because an intent filter matches only
        // when every category of the intent is in it.
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( EXTRA_RINGTONE_TYPE, type );
        try {
            // Any type other than alarm or notification, including ringtone, goes to the Ringtones
            // folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = item.url.substring( item.url.lastIndexOf( '/' ) + 1 );
            // The track is opened before any media-store entry or file is made, so a track that
            // cannot be opened ends the job before anything is created.
            InputStream in = openTrack( item, folder );
            ContentValues values = new ContentValues();
            values.put( MediaStore.MediaColumns.TITLE, item.title );
            String mimeType = URLConnection.guessContentTypeFromName( name );
            values.put( MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*" );
            values.put( MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE );
            values.put( MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION );
            values.put( MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM );
            values.put( MediaStore.Audio.AudioColumns.IS_MUSIC, false );
            Uri uri;
            // From Q on, the entry's display name and relative path decide where the media store
            // puts the file. The bytes are then written through the URI it returns.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                // Scoped storage: the media store makes the file in the public folder, we fill it.
                values.put( MediaStore.MediaColumns.DISPLAY_NAME, name );
                values.put( MediaStore.MediaColumns.RELATIVE_PATH, directory );
                uri = getContentResolver().insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
                if ( uri == null )
                    throw new IOException( "Cannot add " + name );
                copy( in, getContentResolver().openOutputStream( uri ));
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory( directory );
                // A folder that already exists is used as it is. Otherwise it must be created, or
                // the job ends with an error.
                if ( !dir.isDirectory() && !dir.mkdirs() )
                    throw new IOException( "Cannot create " + dir );
                File file = new File( dir, name );
                copy( in, new FileOutputStream( file ));
                // Before Q, the entry points at the file just written through its DATA path.
                values.put( MediaStore.MediaColumns.DATA, file.getAbsolutePath() );
                uri = getContentResolver().insert( MediaStore.Audio.Media.getContentUriForPath( file.getAbsolutePath() ), values );
                if ( uri == null )
                    uri = Uri.fromFile( file );
            }
            RingtoneManager.setActualDefaultRingtoneUri( this, type, uri );
            result.setAction( RINGTONE_SET_BROADCAST );
            result.putExtra( EXTRA_URI, uri.toString() );
        }
        catch ( IOException | RuntimeException e ) {
            result.setAction( ERROR_BROADCAST );
            // String.valueOf turns an exception without a message into the text "null", so the
            // extra is always set.
            result.putExtra( EXTRA_ERROR_MESSAGE, String.valueOf( e.getMessage() ));
        }
        LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
    }

    private InputStream openTrack( AudioItem item, String folder ) throws IOException {
        String cachedPath = AudioService.getCachedPath( item );
        // Asset items are checked first, then a cached download, and only then the item's URL. The
        // cached path is looked up for every item, including assets.
        if ( item.isAsset() )
            return getAssets().open( folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url );
        if ( cachedPath != null )
            return new FileInputStream( cachedPath );
        return new URL( item.url ).openStream();
    }

    private static void copy( InputStream in, OutputStream out ) throws IOException {
        // Closes both streams whether the copy ends normally or a read or write throws, so callers
        // never close them.
        try ( InputStream input = in; OutputStream output = out ) {
            byte[] buffer = new byte[8192];
            int n;
            while ( ( n = input.read( buffer )) > 0 )
                output.write( buffer, 0, n );
        }
    }
}
