/*
 * Fetches a URL over HTTP into a ".part" file next to the target path, renames it into place, and
 * reports each stage as a local broadcast. A download sends DOWNLOADING, throttled PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR. The cancels map is the only state shared between the main
 * thread, which records CANCEL requests, and the worker thread, which checks it before starting
 * and between reads. A CANCEL intent is queued too, so its mark is cleared only after every
 * download queued earlier has run.
 */
package com.lorrelin.musikdjasmara;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent, in order, on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand instead, so it reaches a download already running; a queued download of a
 * cancelled URI is skipped when its turn comes. Results go out as local broadcasts.
 */
public class FileDownloader extends IntentService {

  /**
   * A CANCEL intent needs FROM_URI and TIMESTAMP; if TIMESTAMP is absent, onStartCommand uses the
   * current time and onHandleIntent uses 0.
   */
  static final String ACTION_CANCEL = "com.lorrelin.musikdjasmara.FileDownloader.action.CANCEL";

  static final String BROADCAST_DOWNLOADING = "com.lorrelin.musikdjasmara.FileDownloader.broadcast.DOWNLOADING";
  static final String BROADCAST_PROGRESS = "com.lorrelin.musikdjasmara.FileDownloader.broadcast.PROGRESS";
  static final String BROADCAST_DOWNLOADED = "com.lorrelin.musikdjasmara.FileDownloader.broadcast.DOWNLOADED";
  static final String BROADCAST_CANCELLED = "com.lorrelin.musikdjasmara.FileDownloader.broadcast.CANCELLED";
  static final String BROADCAST_ERROR = "com.lorrelin.musikdjasmara.FileDownloader.broadcast.ERROR";

  private static final String EXTRA_FROM_URI = "com.lorrelin.musikdjasmara.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.lorrelin.musikdjasmara.extra.TO_PATH";
  private static final String EXTRA_ERROR_MESSAGE = "com.lorrelin.musikdjasmara.extra.ERROR_MESSAGE";
  private static final String EXTRA_OVERWRITE = "com.lorrelin.musikdjasmara.extra.OVERWRITE";
  private static final String EXTRA_AUTOPLAY = "com.lorrelin.musikdjasmara.extra.AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = "com.lorrelin.musikdjasmara.extra.AUTOPLAY_INTENT";
  private static final String EXTRA_ACCEPT_HEADER = "com.lorrelin.musikdjasmara.extra.ACCEPT_HEADER";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorrelin.musikdjasmara.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_TIMESTAMP = "com.lorrelin.musikdjasmara.extra.TIMESTAMP";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lorrelin.musikdjasmara.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_PROGRESS_BYTES = "com.lorrelin.musikdjasmara.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.lorrelin.musikdjasmara.extra.TOTAL_BYTES";

  // At most one PROGRESS broadcast per this many milliseconds, besides the last one
  private static final long PROGRESS_INTERVAL = 500;

  /**
   * URI -> TIMESTAMP of its latest CANCEL. A download requested at or before that time is
   * cancelled. Written on the main thread, read on the worker thread.
   */
  private final Map<String, Long> cancels = new ConcurrentHashMap<>();

  private LocalBroadcastManager broadcastManager;

  /**
   * The name is given to IntentService for its worker thread.
   */
  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled, because every broadcast goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Using the current time when TIMESTAMP is absent cancels every request for the URI made up to
    // now.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String uri = intent.getStringExtra(EXTRA_FROM_URI);
      if (uri != null) {
        cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
      }
    }
    // The CANCEL intent also goes to the worker queue, where onHandleIntent clears its mark.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    if (ACTION_CANCEL.equals(intent.getAction())) {
      // Every download queued before this CANCEL has had its turn, so the mark is done with.
      String uri = intent.getStringExtra(EXTRA_FROM_URI);
      if (uri != null) {
        // remove(key, value) removes the entry only while it still holds this CANCEL's time. For
        // example, CANCEL at 100 then CANCEL at 200: when the first reaches the worker,
        // remove(uri, 100) does nothing, and the later mark stays.
        cancels.remove(uri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
      }
      return;
    }
    download(intent);
  }

  private boolean isCancelled(String uri, long requestTime) {
    Long cancelTime = cancels.get(uri);
    // Equal times count as cancelled. With a cancel at 1000, a request made at 900 is cancelled
    // and one made at 1100 is not. A request without TIMESTAMP reads 0, so any recorded cancel for
    // its URI applies.
    return cancelTime != null && cancelTime >= requestTime;
  }

  private void download(Intent request) {
    String fromUri = request.getStringExtra(EXTRA_FROM_URI);
    String toPath = request.getStringExtra(EXTRA_TO_PATH);
    long requestTime = request.getLongExtra(EXTRA_TIMESTAMP, 0);
    if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
      broadcast(BROADCAST_ERROR, request, "No URI or path to download");
      return;
    }
    if (isCancelled(fromUri, requestTime)) {
      broadcast(BROADCAST_CANCELLED, request, null);
      return;
    }
    File target = new File(toPath);
    // Without OVERWRITE, an existing target counts as done and is reported DOWNLOADED with no
    // network use.
    if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
      broadcast(BROADCAST_DOWNLOADED, request, null);
      return;
    }
    broadcast(BROADCAST_DOWNLOADING, request, null);

    // Bytes go to the ".part" file so a partial download is never at the target path; the target
    // is replaced only after the whole body is read.
    File temp = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null) connection.setRequestProperty("Accept", accept);
      int status = connection.getResponseCode();
      // Any status other than 200, for example 206, is reported as ERROR with the server's status
      // line.
      if (status != HttpURLConnection.HTTP_OK) {
        broadcast(BROADCAST_ERROR, request, "HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
        return;
      }
      String type = connection.getContentType();
      ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (type != null && refused != null) {
        // "text/html; charset=UTF-8" is compared as "text/html".
        String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (refused.contains(mime)) {
          broadcast(BROADCAST_ERROR, request, "Unacceptable content type " + mime + ": " + fromUri);
          return;
        }
      }
      // This is -1 when the server sends no length, and then TOTAL_BYTES is -1 too.
      long total = connection.getContentLengthLong();
      long done = 0;
      long lastProgress = 0;
      File parent = temp.getParentFile();
      // If the folder cannot be made, FileOutputStream throws and the IOException branch reports
      // ERROR.
      if (parent != null) parent.mkdirs();
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
          // Checked before each write, so a cancel stops the download within one 16 KiB buffer;
          // leaving the try block closes both streams.
          if (isCancelled(fromUri, requestTime)) break;
          out.write(buffer, 0, n);
          done += n;
          long now = System.currentTimeMillis();
          // lastProgress starts at 0, so the first chunk always broadcasts; after that, chunks at
          // 600, 900 and 1150 ms after it send only the one at 600.
          if (now - lastProgress >= PROGRESS_INTERVAL) {
            lastProgress = now;
            broadcastProgress(request, done, total);
          }
        }
      }
      // Checked again, because a cancel may arrive after the last read; the target is left as it
      // was.
      if (isCancelled(fromUri, requestTime)) {
        temp.delete();
        broadcast(BROADCAST_CANCELLED, request, null);
        return;
      }
      // The final count is sent even when the last PROGRESS was less than PROGRESS_INTERVAL ago.
      broadcastProgress(request, done, total);
      // Deleted first because File.renameTo may fail when the destination exists on some
      // platforms.
      if (target.exists()) target.delete();
      if (!temp.renameTo(target)) {
        temp.delete();
        broadcast(BROADCAST_ERROR, request, "Unable to write " + toPath);
        return;
      }
      broadcast(BROADCAST_DOWNLOADED, request, null);
    } catch (IOException e) {
      // The partial file is removed on any I/O failure, and the target is left as it was.
      temp.delete();
      broadcast(BROADCAST_ERROR, request, e.toString());
    } finally {
      // Runs on every path, including the early returns after the response code.
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Each result echoes the request's URI, path and cache file name so receivers can match it to
   * their item.
   */
  private Intent result(String action, Intent request) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
    intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    return intent;
  }

  private void broadcast(String action, Intent request, String errorMessage) {
    Intent intent = result(action, request);
    // Only DOWNLOADED carries the autoplay flag and PendingIntent, so playback can start once the
    // file is in place.
    if (BROADCAST_DOWNLOADED.equals(action)) {
      intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
      Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
    }
    if (errorMessage != null) intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastProgress(Intent request, long done, long total) {
    Intent intent = result(BROADCAST_PROGRESS, request);
    // Both are longs; progress over total gives the fraction only when total is not -1.
    intent.putExtra(EXTRA_PROGRESS_BYTES, done);
    intent.putExtra(EXTRA_TOTAL_BYTES, total);
    broadcastManager.sendBroadcast(intent);
  }
}
