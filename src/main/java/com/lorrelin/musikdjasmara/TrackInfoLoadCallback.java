package com.lorrelin.musikdjasmara;

/**
 * Told on the main thread when a track info loader has finished; info is null when the tags could
 * not be read.
 */
interface TrackInfoLoadCallback {
    void onLoaded( TrackInfo info );
}
