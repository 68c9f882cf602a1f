package com.lorrelin.musikdjasmara;

/**
 * Tags of one track, as read by AssetTrackInfoLoader or RemoteTrackInfoLoader; null where the
 * track has none.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
