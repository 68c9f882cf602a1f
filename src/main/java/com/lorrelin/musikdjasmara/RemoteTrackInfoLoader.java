/*
 * Reads the artist, album and year tags of a track at a URL on a background thread. The result, or
 * null when reading fails, goes to the callback on the main thread.
 */
package com.lorrelin.musikdjasmara;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
final class RemoteTrackInfoLoader extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoLoadCallback callback;

    RemoteTrackInfoLoader( TrackInfoLoadCallback callback ) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground( String... params ) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing a header map, even an empty one, uses the retriever's URI form of
            // setDataSource.
            retriever.setDataSource( params[0], new HashMap<String, String>() );
            return readTags( retriever );
        } catch ( RuntimeException e ) {
            // Any runtime failure, such as a malformed URL or an unreadable source, reports null
            // instead of tags.
            return null;
        } finally {
            // Runs on both paths, so the retriever is freed whether or not the tags were read.
            release( retriever );
        }
    }

    @Override
    protected void onPostExecute( TrackInfo info ) {
        callback.onLoaded( info );
    }
}
