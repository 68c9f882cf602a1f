package com.lorrelin.musikdjasmara;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its clients: downloads into the cache, deletes from it, and the
 * state of each cached item, keyed by the track's URL.
 */
public interface CacheListener {

  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean downloadFile(String fromUri);

  boolean deleteDownload(String fromUri);

  CacheItem getItem(String key);

  boolean isDownloaded(String key);

  boolean isInCache(String key);

  String getCachePath(String key);

  void setItemProgress(String key, int progress);

  void setItemStatus(String key, CacheItem.CacheItemState state);

  void setItemCached(String key, boolean cached);

  /**
   * Told of every state change of a cache item.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemState state);
  }
}
