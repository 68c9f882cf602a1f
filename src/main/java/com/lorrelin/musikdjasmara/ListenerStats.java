package com.lorrelin.musikdjasmara;

/**
 * What a SHOUTcast server's /7.html tells: "current,status,peak,max,unique,bitrate,song title".
 * empty() is one shared instance that stands for "no stats"; callers test it by identity.
 */
final class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats( 0, 0, 0, 0, 0, 0, "" );

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ListenerStats( int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle ) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static ListenerStats empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
