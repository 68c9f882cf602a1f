package com.lorrelin.musikdjasmara;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: one CacheItem per track URL. The saver and loader use it on their worker
 * threads while the service uses it on the main thread, so every access holds the map's lock and
 * getItem hands out copies. Listeners are called outside the lock.
 */
public class AudioCacheMap {

  interface DeleteListener {
    void onDeleted(String uri, String path, boolean ok);
  }

  private static final int VERSION = 1;
  private static final String DIRECTORY = "Android/data/com.lorrelin.musikdjasmara/cache/audio";

  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  volatile DeleteListener deleteListener;
  volatile CacheListener.StatusListener statusListener;

  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * The folder on external storage that holds the cached files.
   */
  String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
  }

  /**
   * A file name made from the SHA-1 of the URL, so each URL has its own file, with the URL's
   * extension kept: "http://host/a/song.mp3?x=1" gives "<40 hex digits>.mp3".
   */
  String makeFilename(String url) {
    String name;
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
      name = sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    String path = url;
    int cut = path.indexOf('?');
    if (cut >= 0) path = path.substring(0, cut);
    cut = path.indexOf('#');
    if (cut >= 0) path = path.substring(0, cut);
    String last = path.substring(path.lastIndexOf('/') + 1);
    int dot = last.lastIndexOf('.');
    if (dot >= 0 && dot < last.length() - 1) name += last.substring(dot);
    return name;
  }

  /**
   * A copy of the entry for the key, or CacheItem.empty() when there is none; never null.
   */
  synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.copy() : CacheItem.empty();
  }

  synchronized boolean hasItem(String key) {
    return key != null && items.containsKey(key);
  }

  /**
   * True when the entry is recorded as cached and has a file name.
   */
  synchronized boolean isInCache(String key) {
    CacheItem item = items.get(key);
    return item != null && item.cached && item.filename.length() > 0;
  }

  /**
   * The full path of the entry's file, or "" when the key has no entry or no file name.
   */
  synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    if (item == null || item.filename.length() == 0) return "";
    return getDirectory() + "/" + item.filename;
  }

  synchronized CacheItem.CacheItemState getCacheState(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.state : CacheItem.CacheItemState.NONE;
  }

  private CacheItem entry(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  synchronized void setFilename(String key, String filename) {
    entry(key).filename = filename != null ? filename : "";
  }

  /**
   * Creates the entry when needed and tells the status listener.
   */
  void setState(String key, CacheItem.CacheItemState state) {
    synchronized (this) {
      entry(key).state = state;
    }
    CacheListener.StatusListener listener = statusListener;
    if (listener != null) listener.onStatusChanged(key, state);
  }

  /**
   * Recording the file as cached or not also settles whether it is missing.
   */
  synchronized void setCached(String key, boolean cached) {
    CacheItem item = entry(key);
    item.cached = cached;
    item.missing = false;
  }

  synchronized void setProgress(String key, int progress) {
    entry(key).progress = progress;
  }

  /**
   * Copies the entries of other that this map lacks. Where both hold a cached file for the same
   * URL under different names, this map's file is kept and the other's is deleted in the
   * background, the result going to deleteListener.
   */
  void mergeFrom(AudioCacheMap other) {
    if (other == null || other == this) return;
    Map<String, CacheItem> theirs = other.snapshot();
    final List<String[]> toDelete = new ArrayList<>();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
        CacheItem mine = items.get(e.getKey());
        CacheItem their = e.getValue();
        if (mine == null) {
          items.put(e.getKey(), their);
        } else if (mine.cached && their.cached && their.filename.length() > 0
            && !their.filename.equals(mine.filename)) {
          toDelete.add(new String[]{e.getKey(), getDirectory() + "/" + their.filename});
        }
      }
    }
    for (final String[] d : toDelete) {
      if (!new File(d[1]).exists()) continue;
      new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public void onFinished(boolean ok) {
          DeleteListener listener = deleteListener;
          if (listener != null) listener.onDeleted(d[0], d[1], ok);
        }
      }).execute(d[1]);
    }
  }

  private synchronized Map<String, CacheItem> snapshot() {
    Map<String, CacheItem> copy = new LinkedHashMap<>();
    for (Map.Entry<String, CacheItem> e : items.entrySet()) copy.put(e.getKey(), e.getValue().copy());
    return copy;
  }

  /**
   * Writes a version, the count, then per entry its URL, file name, state name, cached flag and
   * progress.
   */
  void write(DataOutputStream out) throws IOException {
    Map<String, CacheItem> copy = snapshot();
    out.writeInt(VERSION);
    out.writeInt(copy.size());
    for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
      CacheItem item = e.getValue();
      out.writeUTF(e.getKey());
      out.writeUTF(item.filename);
      out.writeUTF(item.state.name());
      out.writeBoolean(item.cached);
      out.writeInt(item.progress);
    }
    out.flush();
  }

  /**
   * Reads what write wrote. Only once the whole stream has been read are its entries added, those
   * this map lacks; an entry recorded as cached whose file is gone is marked missing.
   */
  void read(DataInputStream in) throws IOException {
    int version = in.readInt();
    if (version != VERSION) throw new IOException("Unknown cache file version " + version);
    int count = in.readInt();
    Map<String, CacheItem> read = new LinkedHashMap<>();
    for (int i = 0; i < count; i++) {
      String key = in.readUTF();
      CacheItem item = new CacheItem();
      item.filename = in.readUTF();
      try {
        item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
      } catch (IllegalArgumentException e) {
        throw new IOException(e);
      }
      item.cached = in.readBoolean();
      item.progress = in.readInt();
      item.missing = item.cached && !new File(getDirectory(), item.filename).exists();
      read.put(key, item);
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> e : read.entrySet()) {
        if (!items.containsKey(e.getKey())) items.put(e.getKey(), e.getValue());
      }
    }
  }
}
