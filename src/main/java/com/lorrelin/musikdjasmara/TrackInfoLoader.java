package com.lorrelin.musikdjasmara;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track info loaders, so the audio screen can hold and cancel whichever one is
 * running. Results are reported from onPostExecute, on the main thread, and never after cancel.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads artist, album and year from a retriever whose data source is set. Tags the source does
     * not have are null.
     */
    static TrackInfo readTags( MediaMetadataRetriever retriever ) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST );
        info.album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM );
        info.year = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR );
        return info;
    }

    static void release( MediaMetadataRetriever retriever ) {
        try {
            retriever.release();
        } catch ( IOException | RuntimeException e ) {
            // Nothing more to free.
        }
    }
}
