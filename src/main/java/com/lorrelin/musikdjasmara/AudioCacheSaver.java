/*
 * Saves a registered AudioCacheMap into app-private storage on the IntentService worker thread and
 * reports the outcome with a local broadcast. onStartCommand puts the service in the foreground
 * before handing the intent to the queue, and onHandleIntent then runs once per queued intent.
 * IntentService stops itself once the queue is empty, and onDestroy then removes the notification.
 * The map is looked up in AudioCacheService's registry under the same name the file is written to.
 * enterForeground is static, so AudioCacheUpdater uses it too, with its own id.
 */
package com.lorrelin.musikdjasmara;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under EXTRA_FILENAME to that file in the app's private
 * files. It is started with startForegroundService, so it runs in the foreground until its queue
 * is done.
 */
public class AudioCacheSaver extends IntentService {

  static final String BROADCAST_SAVED = "com.lorrelin.musikdjasmara.AudioCacheSaver.broadcast.SAVED";
  static final String BROADCAST_ERROR = "com.lorrelin.musikdjasmara.AudioCacheSaver.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.lorrelin.musikdjasmara.extra.FILENAME";
  private static final String CHANNEL_ID = "audio_cache";

  /**
   * Taken once per service instance and used as the id of its foreground notification.
   */
  private final int notificationId = NotificationIds.nextId();

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Puts the service in the foreground with a small notification on the "audio_cache" channel,
   * creating the channel if AudioCacheService has not yet done so.
   */
  static void enterForeground(Service service, int id) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
      if (manager.getNotificationChannel(CHANNEL_ID) == null) {
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
            service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
      }
    }
    Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build();
    service.startForeground(id, notification);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on every start, before super queues the intent, because a service started with
    // startForegroundService has to call startForeground promptly.
    enterForeground(this, notificationId);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    boolean saved = false;
    // With no map registered under the name, nothing is written, any existing file keeps its old
    // content, and the error broadcast goes out.
    if (map != null) {
      // MODE_PRIVATE replaces the file's previous content. try-with-resources closes the stream
      // even when write throws, and a failure to close also lands in the catch below.
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
        map.write(out);
        saved = true;
      } catch (IOException e) {
        saved = false;
      }
    }
    Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // The file name tells receivers which cache file the result is about.
    result.putExtra(EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
