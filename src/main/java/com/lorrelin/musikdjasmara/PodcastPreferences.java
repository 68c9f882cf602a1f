package com.lorrelin.musikdjasmara;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, read from the default shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * STREAM unless the "playback_source" preference names another source.
     */
    static PlaybackSource getPlaybackSource( Context context ) {
        String name = PreferenceManager.getDefaultSharedPreferences( context ).getString( "playback_source", PlaybackSource.STREAM.name() );
        return PlaybackSource.valueOf( name );
    }
}
