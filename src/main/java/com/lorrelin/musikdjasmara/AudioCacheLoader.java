package com.lorrelin.musikdjasmara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into the AudioCacheMap registered under its
 * name, registering a new map when there is none. MERGE_AND_DELETE is echoed in the result so
 * AudioCacheService knows to merge the loaded map into its current one.
 */
public class AudioCacheLoader extends IntentService {

  static final String BROADCAST_LOADED = "com.lorrelin.musikdjasmara.AudioCacheLoader.broadcast.LOADED";
  static final String BROADCAST_FILE_NOT_FOUND = "com.lorrelin.musikdjasmara.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  static final String BROADCAST_ERROR = "com.lorrelin.musikdjasmara.AudioCacheLoader.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.lorrelin.musikdjasmara.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "com.lorrelin.musikdjasmara.extra.MERGE_AND_DELETE";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    String action = BROADCAST_LOADED;
    if (filename == null || filename.length() == 0) {
      action = BROADCAST_ERROR;
    } else {
      AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
      AudioCacheMap map = registered != null ? registered : new AudioCacheMap(null);
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
        map.read(in);
        // A new map is registered only once the file has been read.
        if (registered == null) AudioCacheService.putCacheMap(filename, map);
      } catch (FileNotFoundException e) {
        action = BROADCAST_FILE_NOT_FOUND;
      } catch (IOException e) {
        action = BROADCAST_ERROR;
      }
    }
    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
