package com.lorrelin.musikdjasmara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY is marked
 * cached at PATH in the cache file AUDIO_CACHE_FILENAME, which is then written. The map used is
 * the one registered under that name, else the file read, else a new one. The result carries the
 * incoming extras, so AUTOPLAY and its intent reach AudioCacheService. Started with
 * startForegroundService, so it runs in the foreground until its queue is done.
 */
public class AudioCacheUpdater extends IntentService {

  static final String ACTION_SET_DOWNLOADED = "com.lorrelin.musikdjasmara.AudioCacheUpdater.action.SET_DOWNLOADED";
  static final String BROADCAST_SAVED = "com.lorrelin.musikdjasmara.AudioCacheUpdater.broadcast.SAVED";
  static final String BROADCAST_ERROR = "com.lorrelin.musikdjasmara.AudioCacheUpdater.broadcast.ERROR";

  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorrelin.musikdjasmara.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_KEY = "com.lorrelin.musikdjasmara.extra.KEY";
  private static final String EXTRA_PATH = "com.lorrelin.musikdjasmara.extra.PATH";

  private final int notificationId = NotificationIds.nextId();

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AudioCacheSaver.enterForeground(this, notificationId);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
    String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String path = intent.getStringExtra(EXTRA_PATH);
    boolean saved = false;
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
          map.read(in);
        } catch (FileNotFoundException e) {
          // No file yet: the new map starts it.
        }
      }
      map.setFilename(key, new File(path).getName());
      map.setCached(key, true);
      map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
        map.write(out);
      }
      saved = true;
    } catch (IOException e) {
      saved = false;
    }
    Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
