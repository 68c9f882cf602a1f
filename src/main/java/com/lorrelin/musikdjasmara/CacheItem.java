package com.lorrelin.musikdjasmara;

/**
 * One entry of an AudioCacheMap: the file a track's URL is cached in and what is happening to it.
 */
public class CacheItem {

  public enum CacheItemState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  /** File name inside the cache directory; "" when none was given. */
  public String filename = "";
  public CacheItemState state = CacheItemState.NONE;
  /** The file was downloaded and is recorded as in the cache. */
  public boolean cached;
  /** Recorded as cached, but the file was not there when the cache was read back. */
  public boolean missing;
  /** Playback progress kept for the item. */
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.filename = filename;
    item.state = state;
    item.cached = cached;
    item.missing = missing;
    item.progress = progress;
    return item;
  }
}
