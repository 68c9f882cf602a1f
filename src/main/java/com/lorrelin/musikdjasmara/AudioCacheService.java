/*
 * Keeps an in-memory audio cache map for the current cache file and drives helper services that
 * load it, save it, download audio files and update other cache files; all of their results come
 * back as local broadcasts. Requests arrive either as start intents handled by onStartCommand or
 * as direct calls through the binder. Each queued download raises a counter and enters a pending
 * set. The receivers for download and updater outcomes lower the counter, and when it reaches zero
 * they save changes and leave the foreground. Maps are handed to the helper services through a
 * static registry keyed by filename. Whether a save is needed follows from comparing the last
 * change time with the time the last finished save started.
 */
package com.lorrelin.musikdjasmara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements CacheListener {

  /**
   * SharedPreferences file that holds the not-found markers, one boolean per cache file under the
   * key prefix plus that file's name.
   */
  private static final String PREFS_NAME = "AudioCacheService";
  private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

  private static final String CHANNEL_ID = "audio_cache";

  /**
   * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM cause no work there.
   */
  private static final String ACTION_START = "com.lorrelin.musikdjasmara.AudioCache.action.START";
  private static final String ACTION_SAVE_CACHE = "com.lorrelin.musikdjasmara.AudioCache.action.SAVE_CACHE";
  private static final String ACTION_LOAD_CACHE = "com.lorrelin.musikdjasmara.AudioCache.action.LOAD_CACHE";
  private static final String ACTION_SET_ITEM = "com.lorrelin.musikdjasmara.AudioCache.action.SET_ITEM";
  private static final String ACTION_DOWNLOAD = "com.lorrelin.musikdjasmara.AudioCache.action.DOWNLOAD";
  private static final String ACTION_DELETE = "com.lorrelin.musikdjasmara.AudioCache.action.DELETE";

  /**
   * Actions this service sends through LocalBroadcastManager, so only receivers in this app
   * process get them.
   */
  private static final String BROADCAST_STATUS_CHANGE = "com.lorrelin.musikdjasmara.AudioCache.broadcast.STATUS_CHANGE";
  private static final String BROADCAST_ERROR = "com.lorrelin.musikdjasmara.AudioCache.broadcast.ERROR";
  private static final String BROADCAST_DOWNLOADED = "com.lorrelin.musikdjasmara.AudioCache.broadcast.DOWNLOADED";
  private static final String BROADCAST_DOWNLOADING = "com.lorrelin.musikdjasmara.AudioCache.broadcast.DOWNLOADING";
  private static final String BROADCAST_ALREADY_IN_CACHE = "com.lorrelin.musikdjasmara.AudioCache.broadcast.ALREADY_IN_CACHE";
  private static final String BROADCAST_DELETED = "com.lorrelin.musikdjasmara.AudioCache.broadcast.DELETED";
  private static final String BROADCAST_LOADED = "com.lorrelin.musikdjasmara.AudioCache.broadcast.LOADED";
  private static final String BROADCAST_CANCELLED = "com.lorrelin.musikdjasmara.AudioCache.broadcast.CANCELLED";
  private static final String BROADCAST_SAVED = "com.lorrelin.musikdjasmara.AudioCache.broadcast.SAVED";

  /**
   * Extra keys used both in intents to the helper services and when reading their broadcasts back,
   * so each key must match on both sides.
   */
  private static final String EXTRA_STATUS = "com.lorrelin.musikdjasmara.extra.STATUS";
  private static final String EXTRA_FILE = "com.lorrelin.musikdjasmara.extra.FILE";
  private static final String EXTRA_FILENAME = "com.lorrelin.musikdjasmara.extra.FILENAME";
  private static final String EXTRA_FROM_URI = "com.lorrelin.musikdjasmara.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.lorrelin.musikdjasmara.extra.TO_PATH";
  private static final String EXTRA_ERROR_MESSAGE = "com.lorrelin.musikdjasmara.extra.ERROR_MESSAGE";
  private static final String EXTRA_ONLY_IF_CHANGED = "com.lorrelin.musikdjasmara.extra.ONLY_IF_CHANGED";
  private static final String EXTRA_OVERWRITE = "com.lorrelin.musikdjasmara.extra.OVERWRITE";
  private static final String EXTRA_AUTOPLAY = "com.lorrelin.musikdjasmara.extra.AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = "com.lorrelin.musikdjasmara.extra.AUTOPLAY_INTENT";
  private static final String EXTRA_ACCEPT_HEADER = "com.lorrelin.musikdjasmara.extra.ACCEPT_HEADER";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorrelin.musikdjasmara.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_TIMESTAMP = "com.lorrelin.musikdjasmara.extra.TIMESTAMP";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lorrelin.musikdjasmara.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_KEY = "com.lorrelin.musikdjasmara.extra.KEY";
  private static final String EXTRA_PATH = "com.lorrelin.musikdjasmara.extra.PATH";
  private static final String EXTRA_PROGRESS_BYTES = "com.lorrelin.musikdjasmara.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.lorrelin.musikdjasmara.extra.TOTAL_BYTES";
  private static final String EXTRA_MERGE_AND_DELETE = "com.lorrelin.musikdjasmara.extra.MERGE_AND_DELETE";

  /**
   * Static registry from cache filename to map, created on the first putCacheMap; startSaver
   * registers a map here and sends only its filename, and mergeAndDelete and selectCache look maps
   * up by name.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Extra observer that internalStatusListener calls after sending its broadcast, whenever this
   * field is not null.
   */
  private CacheListener.StatusListener statusListener;
  /**
   * Cache file the in-memory map belongs to; empty means none is selected. Downloads are tagged
   * with it, and download broadcasts count as current only when their tag equals it.
   */
  String currentFilename = "";
  /**
   * Stamped on every item status change and after each load or merge; compared with lastSaveTime
   * in isChanged.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  // When the running save started; its map holds the changes stamped up to then
  private long saveStartTime;
  /**
   * Name of the save in progress; startSaver refuses a second save of the same name while it is
   * set, and the saver receiver clears it on SAVED, CANCELLED or ERROR for that name.
   */
  private String savingFilename;
  /**
   * Name of the load in progress; startLoader refuses to start the same name again until a loader
   * broadcast clears it.
   */
  private String loadingFilename;
  /**
   * File to load once the save in progress ends; each saver outcome loads it and then empties it.
   */
  private String pendingFilename = "";

  // URIs of downloads started by this service that have not finished yet
  private Set<String> pendingDownloads;
  /**
   * Builder created lazily and reused, so each progress update rebuilds the same download
   * notification.
   */
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  // Number of downloads keeping the service in the foreground
  private int activeDownloads;

  /**
   * Set in onCreate; every broadcast method needs it, so none of them may run before onCreate.
   */
  LocalBroadcastManager broadcastManager;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Given to each map this service adopts; turns a map's file deletion result into a DELETED or an
   * ERROR broadcast.
   */
  private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleted(String fromUri, String path, boolean success) {
      if (success) broadcastDeleted(fromUri, path);
      else broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * Starting map; onCreate replaces it when it is null or the shared EMPTY map.
   */
  AudioCacheMap cache = new AudioCacheMap(deleteCallback);
  /**
   * Every status change stamps lastChangeTime, so isChanged turns true and the next saveIfChanged
   * writes the map. It then broadcasts the state name with the item key before calling any extra
   * listener.
   */
  private CacheListener.StatusListener internalStatusListener = new CacheListener.StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheItemState state) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction(BROADCAST_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, state.name());
      intent.putExtra(EXTRA_FILE, key);
      broadcastManager.sendBroadcast(intent);
      if (statusListener != null) statusListener.onStatusChanged(key, state);
    }
  };

  /**
   * Stores or removes a map under a filename; a null map removes the entry. A null or empty
   * filename is ignored, which matters because ConcurrentHashMap rejects null keys and values.
   */
  public static void putCacheMap(String filename,
      AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (cache != null) {
          cacheMaps.put(filename, cache);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any map was registered, or when no map is stored
   * under the name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    AudioCacheMap map = null;
    if (filename != null && filename.length() > 0 && cacheMaps != null) {
      map = cacheMaps.get(filename);
    }
    return map;
  }

  /**
   * The filename must not be null, since length is called on it directly. An empty name gives
   * false without reading preferences.
   */
  static boolean wasNotFound(Context context, String filename) {
    boolean notFound = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
        String key = NOT_FOUND_KEY_PREFIX + filename;
        notFound = prefs.getBoolean(key, false);
      }
    }
    return notFound;
  }

  /**
   * Sets the marker that wasNotFound reads; apply writes it in the background. Nothing in this
   * class sets it back to false.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          String key = NOT_FOUND_KEY_PREFIX + filename;
          editor.putBoolean(key, true);
          editor.apply();
        }
      }
    }
  }

  // True when the cache changed after the last completed save
  private boolean isChanged() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Runs when the active download counter falls to zero and in onDestroy; it always saves under
   * currentFilename.
   */
  private void saveIfChanged() {
    if (isChanged()) {
      startSaver(currentFilename, cache);
    }
  }

  /**
   * Registers the map under the filename before starting the saver, because the intent carries
   * only the name. A save of the same name while one is running is dropped. saveStartTime is read
   * later by the SAVED handler.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(filename, cache);
      intent.putExtra(EXTRA_FILENAME, filename);
      savingFilename = filename;
      saveStartTime = System.currentTimeMillis();
      // ContextCompat uses startForegroundService on Android O and later and startService before
      // that.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Adopts the map registered under a loaded file and folds the current in-memory entries into it.
   * It then serves the current file: it is registered under currentFilename, the loaded file's own
   * copy on disk is deleted, and that name is marked not found and dropped from the registry. It
   * returns false for an empty name, for the current file itself, or when no map is registered
   * under the name.
   */
  private boolean mergeAndDelete(String filename) {
    boolean deleted = false;
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(currentFilename)) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache != null) {
          if (cache != null) {
            cache.deleteListener = deleteCallback;
            cache.statusListener = internalStatusListener;
          }
          if (cache != this.cache && this.cache != null) {
            // Entries flow from the old current map into the loaded one; the identity check keeps
            // a map from merging with itself.
            cache.mergeFrom(this.cache);
          }
          this.cache = cache;
          // Re-registering under currentFilename makes later saves of the current file write the
          // merged map.
          putCacheMap(currentFilename, this.cache);
          // getFileStreamPath resolves the name inside the app's private files directory.
          final File file = getFileStreamPath(filename);
          String filePath = file.getAbsolutePath();
          if (file.exists()) {
            // The delete runs as a task and its result is ignored; the merge counts as done either
            // way.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onFinished(boolean success) {
                            }
            });
            deleteTask.execute(new String[]{filePath});
          }
          // The marker lets wasNotFound report this name as gone once its contents have been
          // merged away.
          markNotFound(this, filename);
          if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
          }
          deleted = true;
        }
      }
    }
    return deleted;
  }

  /**
   * Built once with low-noise settings: ongoing, alerting only once, and without a timestamp, so
   * frequent progress updates replace it quietly.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    final NotificationCompat.Builder notificationBuilder = this.notificationBuilder;
    if (notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
      return this.notificationBuilder;
    }
    return notificationBuilder;
  }

  /**
   * The receivers set pendingDownloads to null once it empties, so it is created again here when
   * needed.
   */
  private void addPending(String fromUri) {
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<>();
    }
    this.pendingDownloads.add(fromUri);
  }

  /**
   * Generic error with an empty file extra; used when a helper gives no message or the failure is
   * not tied to one URI.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves whichever map is in memory under the given name, which need not be currentFilename.
   */
  final void saveCache(String filename) {
    startSaver(filename, this.cache);
  }

  /**
   * Closes the named cache before another is selected: its map loses this service's listeners and
   * leaves the registry, unless a save of that file is under way, whose saver still has to read
   * the map from the registry. A closed current file is no longer current.
   */
  final void closeCache(String filename) {
    if (filename == null || filename.length() == 0) return;
    AudioCacheMap map = getCacheMap(filename);
    if (map != null) {
      map.statusListener = null;
      map.deleteListener = null;
    }
    if (!filename.equals(savingFilename)) {
      putCacheMap(filename, null);
    }
    if (filename.equals(currentFilename)) {
      currentFilename = "";
    }
  }

  /**
   * True while a load of the file started by this service is under way.
   */
  static boolean isLoaderActive(AudioCacheService s, String filename) {
    // Static so callers can pass a possibly null service; it returns false for a null service or a
    // null name.
    return s != null && filename != null && filename.equals(s.loadingFilename);
  }

  /**
   * Does nothing when no map is held, as after onDestroy; the same holds for the other item
   * setters.
   */
  public final void setItemProgress(String key, int progress) {
    if (this.cache != null) {
      this.cache.setProgress(key, progress);
    }
  }

  public final void setItemStatus(String key, CacheItem.CacheItemState state) {
    if (this.cache != null) {
      this.cache.setState(key, state);
    }
  }

  /**
   * Announces a finished download with its source URI and target path.
   */
  final void broadcastDownloaded(String fromUri, String path) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, path);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * When a map is already registered under the name, it gets this service's listeners and, if
   * merge is set, the current entries, and then becomes the current map. Otherwise an empty map is
   * registered and a load is started. When that load reports LOADED for this name, the handler
   * calls here again with merge true and takes the first branch. currentFilename is set in both
   * cases, which is what the LOADED handler checks.
   */
  final void selectCache(final String filename, final boolean merge) {
    AudioCacheMap cacheMap = getCacheMap(filename);
    if (cacheMap != null) {
      if (cacheMap != null) {
        cacheMap.deleteListener = this.deleteCallback;
        cacheMap.statusListener = this.internalStatusListener;
      }
      // Skipping the merge when it is the same object keeps a map from merging into itself.
      if (merge && cache != null && cacheMap != cache) {
        cacheMap.mergeFrom(this.cache);
      }
      this.cache = cacheMap;
    }
    else {
      this.cache = new AudioCacheMap(deleteCallback);
      this.cache.statusListener = internalStatusListener;
      putCacheMap(filename, cache);
      this.startLoader(filename);
    }
    this.currentFilename = filename;
  }

  /**
   * Returns true when the URI is already pending, when it is cached and its file exists, or when a
   * new download was queued. It returns false for a missing map, an empty URI, or unavailable
   * cache settings. Example: a cached URI whose file still exists is set READY, ALREADY_IN_CACHE
   * is broadcast, and nothing is started.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (this.isPending(fromUri)) return true;
    if (this.cache == null || fromUri == null || fromUri.length() == 0) return false;
    if (overwrite == false) {
      if (cache.isInCache(fromUri)) {
        String path = cache.getPath(fromUri);
        // An entry whose file is gone from disk falls through and is downloaded again.
        if (new File(path).exists()) {
          cache.setState(fromUri, CacheItem.CacheItemState.READY);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_ALREADY_IN_CACHE);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FROM_URI, fromUri);
          intent.putExtra(EXTRA_TO_PATH, path);
          broadcastManager.sendBroadcast(intent);
          return true;
        }
      }
    }
    // This check comes after the cache lookup, so existing files are still reported when downloads
    // cannot be queued.
    if (CacheSettings.isAvailable() == false) return false;
    cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
    // The cache directory must exist before the downloader writes into it; a false result from
    // mkdirs is ignored.
    new File(cache.getDirectory()).mkdirs();
    String filenameFromUri = cache.makeFilename(fromUri);
    // The name is recorded before getPath below, so the target path sent to the downloader
    // includes it.
    cache.setFilename(fromUri, filenameFromUri);
    Intent downloadIntent = new Intent(this, FileDownloader.class);
    downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
    downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
    // Tags the download with the cache file it belongs to; the receivers compare this tag with
    // currentFilename when the outcome arrives.
    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
    downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
    if (autoplayIntent != null) {
      downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
    }
    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
    // Lists text/html as a MIME type the downloader is told not to accept.
    ArrayList<String> values = new ArrayList<String>();
    values.add("text/html");
    downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, values);
    // Starts with empty text; PROGRESS broadcasts later fill in the file name and byte counts.
    Notification notification = this.getNotificationBuilder().setContentText("").build();
    // The counter goes up and the service enters the foreground only once a download is really
    // queued, after the checks above. Each later DOWNLOADED, CANCELLED or ERROR broadcast for a
    // pending URI lowers it by one.
    ++this.activeDownloads;
    // Uses the same id as the progress updates, so notify replaces this notification rather than
    // adding a new one.
    this.startForeground(R.id.audio_download_notification, notification);
    this.startService(downloadIntent);
    // Marked pending only after the downloader is started; a repeat call for this URI then returns
    // true at the top.
    this.addPending(fromUri);
    return true;
  }

  /**
   * Starts the loader unless the same name is already loading. If the name was the one waiting in
   * pendingFilename, that is cleared so it is not loaded twice.
   */
  final void startLoader(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      this.loadingFilename = filename;
      this.startService(intent);
      if (filename.equals(this.pendingFilename)) {
        this.pendingFilename = "";
      }
    }
  }

  /**
   * Announces a removed file with its source URI and former path.
   */
  final void broadcastDeleted(String fromUri, String path) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, path);
    broadcastManager.sendBroadcast(intent);
  }

  public final void setItemCached(String key, boolean cached) {
    if (this.cache != null) {
      this.cache.setCached(key, cached);
    }
  }

  /**
   * Error tied to one URI, carrying a readable message.
   */
  final void broadcastErrorFor(String fromUri, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    intent.putExtra(EXTRA_FILE, fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * False for a null URI or when nothing is pending.
   */
  final boolean isPending(String fromUri) {
      boolean pending = false;
      if (pendingDownloads != null) {
          if (fromUri != null) {
              pending = pendingDownloads.contains(fromUri);
          }
      }
      return pending;
  }

  /**
   * Same as download with no overwrite, no autoplay and no autoplay intent.
   */
  public final boolean downloadFile(String fromUri) {
    return this.download(fromUri, false, false, null);
  }

  /**
   * Returns false when there is no map, the URI is empty, cache settings are unavailable, or the
   * URI is not cached. An existing file is deleted by a task, and the item is marked uncached and
   * READY only when the delete succeeds. A path with no file is marked at once. An empty path
   * returns true with no change.
   */
  public final boolean deleteDownload(final String fromUri) {
    boolean handled = false;
    if (this.cache == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isAvailable() || !this.cache.isInCache(fromUri)) {
        return handled;
    }
    final String path = this.cache.getPath(fromUri);
    if (path != null && path.length() > 0) {
      if (new File(path).exists()) {
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onFinished(boolean success) {
                // Runs when the task reports back, so the map and broadcast reflect the real
                // delete result.
                if (success) {
                    cache.setCached(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheItemState.READY);
                    broadcastDeleted(fromUri, path);
                }
                else broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        });
        deleteTask.execute(new String[]{path});
        return true;
      }
      else {
        this.cache.setCached(fromUri, false);
        this.cache.setState(fromUri, CacheItem.CacheItemState.READY);
      }
    }
    handled = true;
    return handled;
  }

  /**
   * With no map, callers get CacheItem.empty() instead of null.
   */
  public final CacheItem getItem(String key) {
    CacheItem cacheItem;
    if (cache != null) {
      cacheItem = cache.getItem(key);
    } else {
      cacheItem = CacheItem.empty();
    }
    return cacheItem;
  }

  /**
   * Delegates to hasItem on the map; false when no map is held.
   */
  public final boolean isDownloaded(String key) {
    boolean downloaded = false;
    if (cache != null) {
      downloaded = cache.hasItem(key);
    }
    return downloaded;
  }

  public final boolean isInCache(String key) {
    boolean inCache = false;
    if (cache != null) {
      inCache = cache.isInCache(key);
    }
    return inCache;
  }

  /**
   * Empty when no map is held.
   */
  public final String getCachePath(String key) {
    String path = "";
    if (cache != null) {
      path = cache.getPath(key);
    }
    return path;
  }

  /**
   * Announces that a load or save of the named file was cancelled.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Keeps the text after the last '/' and falls back to '\\' only when no '/' exists. Examples:
   * "/a/b/song.mp3" gives "song.mp3", "C:\\x\\y.mp3" gives "y.mp3", a name with no separator comes
   * back whole, and null gives "".
   */
  private static String fileNameOf(String path) {
    if (path == null) return "";
    char sep = '/';
    int index = path.lastIndexOf(sep);
    if (index < 0) {
      sep = '\\';
      index = path.lastIndexOf(sep);
    }
    if (index >= 0) path = path.substring(index + 1);
    return path;
  }

  // Records a download that finished for a cache file other than the current one
  private void startSetDownloaded(String audioCacheFilename, String key, String path, Intent intent) {
    // Any null or empty argument means there is nothing to record, so the updater is not started.
    if (audioCacheFilename == null) return;
    if (audioCacheFilename.isEmpty()) return;
    if (key == null) return;
    if (key.isEmpty()) return;
    if (path == null) return;
    if (path.isEmpty()) return;
    Intent updaterIntent = new Intent("com.lorrelin.musikdjasmara.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
    // Copies every extra of the download broadcast, including the autoplay ones, into the updater
    // intent before the explicit fields are set.
    if (intent != null) updaterIntent.putExtras(intent.getExtras());
    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
    updaterIntent.putExtra(EXTRA_KEY, key);
    updaterIntent.putExtra(EXTRA_PATH, path);
    ContextCompat.startForegroundService(this, updaterIntent);
  }

  /**
   * Each bind returns a new LocalBinder that holds this service.
   */
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  /**
   * Sets up the broadcast manager and notification channel, adopts a map, and registers one
   * receiver per helper service. The registration guards make a second call harmless.
   */
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O; below it the builder's channel id is
    // ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The shared EMPTY map is replaced, so the listener set below lands on a map owned by this
    // service.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(deleteCallback);
    }
    cache.statusListener = this.internalStatusListener;
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorrelin.musikdjasmara.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.lorrelin.musikdjasmara.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.lorrelin.musikdjasmara.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.lorrelin.musikdjasmara.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.lorrelin.musikdjasmara.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorrelin.musikdjasmara.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.lorrelin.musikdjasmara.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.lorrelin.musikdjasmara.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Starts with no save in progress; loadingFilename is reset the same way below.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorrelin.musikdjasmara.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.lorrelin.musikdjasmara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.lorrelin.musikdjasmara.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.lorrelin.musikdjasmara.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorrelin.musikdjasmara.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.lorrelin.musikdjasmara.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.lorrelin.musikdjasmara.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  /**
   * Unregisters every receiver and clears the in-progress names, starts a final save if anything
   * changed, then detaches listeners and drops the map. After this the item methods guarded on a
   * null map do nothing.
   */
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * The intent and its action must be non-null, since getAction().equals is called directly.
   * START_NOT_STICKY keeps the system from recreating the service with a null intent after killing
   * it.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals(ACTION_START) == false) {
      if (action.equals(ACTION_SAVE_CACHE) == true) {
        // A missing or empty filename falls back to currentFilename; the load branch below does
        // the same.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if ( (filename == null || filename.length() == 0)
            && currentFilename != null && currentFilename.length() > 0) {
          filename = currentFilename;
        }
        // With ONLY_IF_CHANGED the save starts only when isChanged is true; without it, it always
        // starts.
        if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false || isChanged() == true) {
          saveCache(filename);
        }
      }
      else if (action.equals(ACTION_LOAD_CACHE) == true) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if ( (filename == null || filename.length() == 0)
            && currentFilename != null && currentFilename.length() > 0) {
          filename = currentFilename;
        }
        startLoader(filename);
      }
      else if (action.equals(ACTION_SET_ITEM) == true) {
      }
      else if (action.equals(ACTION_DOWNLOAD) == true) {
        // The boolean extras default to false when absent.
        download(
            intent.getStringExtra(EXTRA_FROM_URI),
            intent.getBooleanExtra(EXTRA_OVERWRITE, false),
            intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
            (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
        );
      }
      else if (action.equals(ACTION_DELETE) == true) {
        deleteDownload(intent.getStringExtra(EXTRA_FROM_URI));
      }
    }
    return START_NOT_STICKY;
  }

  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  /**
   * Returning true makes the system call onRebind when clients bind again.
   */
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Handles outcomes of the updater runs started by startSetDownloaded for non-current cache
   * files. SAVED fires autoplay and broadcasts DOWNLOADED, while CANCELLED and ERROR only settle
   * the pending entry. Any of them lowers the counter only when the URI is still pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lorrelin.musikdjasmara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if (fromUri != null && fromUri.length() > 0) {
          String path = intent.getStringExtra(EXTRA_PATH);
          if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
              try {
                // A PendingIntent cancelled by its creator throws CanceledException, which is
                // ignored so the rest of the handling continues.
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException e) {
              }
            }
          }
          boolean decrement = false;
          if (isPending(fromUri)) {
            decrement = true;
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
          }
          broadcastDownloaded(fromUri, path);
          if (decrement) {
            AudioCacheService.this.activeDownloads--;
            // The counter never goes below zero. When it reaches zero, changes are saved and
            // stopForeground(true) also removes the download notification.
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }
      else if ("com.lorrelin.musikdjasmara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if (fromUri != null && fromUri.length() > 0) {
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }
      else if ("com.lorrelin.musikdjasmara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if (fromUri != null && fromUri.length() > 0) {
          if (isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            AudioCacheService.this.activeDownloads--;
            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles download outcomes. An event counts as current when its cache tag equals
   * currentFilename. Events for other cache files still update this map when it has an entry for
   * the URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      boolean current = false;
      String action = intent.getAction();
      String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
        current = true;
      }
      if ("com.lorrelin.musikdjasmara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          // Marking the URI pending here lets the later DOWNLOADED, CANCELLED or ERROR for it
          // lower the counter.
          if (current || cache.hasItem(fromUri)) {
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
            addPending(fromUri);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }
      if ("com.lorrelin.musikdjasmara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (current || cache.hasItem(fromUri)) {
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            cache.setCached(fromUri, true);
            cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                }
              }
            }
            boolean decrement = false;
            // A current download lowers the counter even if it is not in the pending set.
            if (current || isPending(fromUri)) {
              decrement = true;
            }
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            // Sent before the counter check, so listeners learn of the download before any save or
            // foreground stop.
            broadcastDownloaded(fromUri, path);
            if (decrement) {
              AudioCacheService.this.activeDownloads--;
              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }
          // A download for another cache file is also passed to the updater for that file. Its
          // pending entry was removed above, so the updater's later SAVED broadcasts DOWNLOADED
          // again but does not lower the counter a second time.
          if (current == false) {
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            startSetDownloaded(audioCacheFilename, fromUri, path, intent);
          }
        }
      }
      else if ("com.lorrelin.musikdjasmara.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String path;
        String fileName;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (current || cache.hasItem(fromUri)) {
            long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
            long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
            path = intent.getStringExtra(EXTRA_TO_PATH);
            if (path != null) {
              fileName = fileNameOf(path);
            } else {
              fileName = "";
            }
            // The casts keep only the low 32 bits of each long, so byte counts up to 2,147,483,647
            // show as-is.
            Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
            AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      else if ("com.lorrelin.musikdjasmara.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (current || cache.hasItem(fromUri)) {
            // The CANCELLED state is set for every matching URI, but the counter changes only for
            // current or pending downloads.
            cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
            if (current || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              AudioCacheService.this.activeDownloads--;
              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.lorrelin.musikdjasmara.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (current || cache.hasItem(fromUri)) {
            // With a non-empty message the error is tied to the URI; otherwise the generic error
            // is sent.
            cache.setState(fromUri, CacheItem.CacheItemState.ERROR);
            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (errorMessage != null && errorMessage.length() > 0) {
              broadcastErrorFor(fromUri, errorMessage);
            }
            else {
              broadcastError();
            }
            if (current || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              AudioCacheService.this.activeDownloads--;
              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles loader outcomes. Results flagged merge-and-delete fold a loaded file into the current
   * one. Other results matter only for the file being loaded, or for a LOADED of the current file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lorrelin.musikdjasmara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
          if (mergeAndDelete) {
            boolean deleted = mergeAndDelete(filename);
            if (deleted) {
              // Stamping the change makes the merged map count as unsaved, so the next
              // saveIfChanged writes it.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(currentFilename)) {
            // Calling selectCache with merge true picks up the map registered under this name and
            // folds in the in-memory entries when the two are different maps.
            selectCache(filename, true);
            if (filename.equals(pendingFilename)) {
              pendingFilename = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      }
      else if ("com.lorrelin.musikdjasmara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.lorrelin.musikdjasmara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // For a merge-and-delete load, a missing file is only marked not found; no error is
        // broadcast.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        }
        else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      else if ("com.lorrelin.musikdjasmara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // Errors from merge-and-delete loads are ignored; only the load in progress reports one.
        if (mergeAndDelete == false) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Acts only on broadcasts for savingFilename. Each outcome clears it and then loads any file
   * waiting in pendingFilename, so a queued load never starts during a save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lorrelin.musikdjasmara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          // The save time is when the save started, so changes stamped while the saver was running
          // are later than it and isChanged still reports them.
          lastSaveTime = saveStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.lorrelin.musikdjasmara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          // lastSaveTime is left as it was, so isChanged stays true and a later saveIfChanged
          // retries the save; the ERROR branch does the same.
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.lorrelin.musikdjasmara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            startLoader(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

}
