package com.lorrelin.musikdjasmara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given as its open descriptor, which is closed afterwards.
 */
final class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoLoadCallback callback;

    AssetTrackInfoLoader( TrackInfoLoadCallback callback ) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground( AssetFileDescriptor... params ) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
            return readTags( retriever );
        } catch ( RuntimeException e ) {
            return null;
        } finally {
            release( retriever );
            try {
                afd.close();
            } catch ( IOException e ) {
                // Already closed or never fully open; nothing else to do.
            }
        }
    }

    @Override
    protected void onPostExecute( TrackInfo info ) {
        callback.onLoaded( info );
    }
}
