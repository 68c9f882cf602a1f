/*
 * Drives the download cache against a local HTTP server that serves five named tracks, each
 * behaving differently. Tests reach AudioCacheService through the screen's context menu, through
 * intents handed to AppHost, or by calling it directly. They observe it through the broadcasts
 * gathered by one receiver, the files on disk, the saved cache maps and the Accept headers the
 * server saw. AppHost normally delivers every started intent. Tests that need a download or a save
 * in flight at a chosen moment take the started intent and hand it to the service themselves.
 */
package com.lorrelin.musikdjasmara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache through the screen's context menu, AudioCacheService's intents and its
 * binder, against tracks served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  private static final String ACTION = "com.lorrelin.musikdjasmara.AudioCache.action.";
  private static final String BROADCAST = "com.lorrelin.musikdjasmara.AudioCache.broadcast.";
  private static final String FROM_URI = "com.lorrelin.musikdjasmara.extra.FROM_URI";
  private static final String TO_PATH = "com.lorrelin.musikdjasmara.extra.TO_PATH";
  /**
   * url(i) serves TRACKS[i]. The server sends slow.mp3 in two parts, answers gone.mp3 with 404 and
   * labels page.mp3 as HTML. The other two are plain audio.
   */
  private static final String[] TRACKS = {"one.mp3", "two.mp3", "slow.mp3", "page.mp3", "gone.mp3"};
  /**
   * setUp fills this with bytes from a seeded generator, so every run serves the same content and
   * a cached file can be compared byte for byte.
   */
  private static final byte[] AUDIO = new byte[40000];

  private final Application app = org.robolectric.RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * The Accept header of each request, in arrival order. Requests are handled on server threads,
   * so additions are synchronized.
   */
  private final List<String> accepts = new ArrayList<>();
  /**
   * slowStarted opens once the first 100 bytes of slow.mp3 have been sent. slowGo lets the server
   * send the rest, so cancelStopsARunningDownload can cancel in the middle of a download.
   */
  private final CountDownLatch slowStarted = new CountDownLatch(1);
  private final CountDownLatch slowGo = new CountDownLatch(1);
  private HttpServer server;
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Runs AsyncTask work inline on the thread that executes it, so no background executor has to
    // be waited for.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    new java.util.Random(1).nextBytes(AUDIO);
    // Port 0 picks a free port, and url() reads the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      synchronized (accepts) {
        accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
      }
      if (path.endsWith("gone.mp3")) {
        // A length of -1 sends the 404 with no body.
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
      // The declared length is always the full 40000 bytes, also for slow.mp3, whose second write
      // completes it.
      exchange.sendResponseHeaders(200, AUDIO.length);
      try (OutputStream out = exchange.getResponseBody()) {
        int first = path.endsWith("slow.mp3") ? 100 : 0;
        out.write(AUDIO, 0, first);
        out.flush();
        if (first > 0) {
          slowStarted.countDown();
          // Waits at most ten seconds, so a test that never opens the gate does not leave the
          // server thread hanging.
          slowGo.await(10, TimeUnit.SECONDS);
        }
        out.write(AUDIO, first, AUDIO.length - first);
      } catch (IOException | InterruptedException e) {
        // the client went away
      }
    });
    server.start();
    // Created before the receiver is registered. AppHost clears the shared LocalBroadcastManager
    // instance, so a receiver registered earlier would sit on the discarded instance.
    host = new AppHost();
    IntentFilter filter = new IntentFilter();
    for (String name : new String[]{"STATUS_CHANGE", "ERROR", "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "LOADED", "CANCELLED", "SAVED"}) {
      filter.addAction(BROADCAST + name);
    }
    // Listing CATEGORY_DEFAULT lets broadcasts that carry that category match; an intent's
    // categories must all appear in the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void tearDown() throws Exception {
    server.stop(0);
  }

  private String url(int track) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + TRACKS[track];
  }

  /** Saves a playlist of the server's tracks, then opens the screen, which loads it and binds. */
  private Audio605213 open() throws IOException {
    String[] files = new String[TRACKS.length];
    String[] types = new String[TRACKS.length];
    for (int i = 0; i < files.length; i++) {
      files[i] = url(i);
      types[i] = "url";
    }
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.path = "Audio605213/playlist_1044968_893159_605213";
    builder.source = Playlist.Builder.Source.RESOURCES;
    builder.setTracks(files, TRACKS, TRACKS, types);
    builder.className = Audio605213.class.getName();
    // Stored under the name the screen loads its playlist from, so the screen opens with these
    // five tracks.
    try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio605213_playlist.json", 0))) {
      new Playlist.PlaylistLoader(builder.build()).write(out);
    }
    Audio605213 activity = Robolectric.buildActivity(Audio605213.class).setup().get();
    // Delivers what the screen started while opening, so its services are bound before the test
    // goes on.
    host.run();
    return activity;
  }

  private static void menu(Audio605213 activity, int group, int track) {
    // The group chooses the action and the item id is the track index. In these tests group 12
    // downloads, 11 downloads and plays, 13 cancels and 19 deletes.
    RoboMenuItem item = new RoboMenuItem(activity);
    item.setGroupId(group);
    item.setItemId(track);
    // The screen must report the item as handled, or the test fails at once.
    assertTrue(activity.onContextItemSelected(item));
  }

  private Intent intent(String action, int track) {
    return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(FROM_URI, url(track));
  }

  private Intent last(String name) {
    // Scans from the newest broadcast, so a later broadcast of the same action wins. The scan
    // throws when none arrived.
    for (int i = broadcasts.size() - 1; i >= 0; i--) {
      if ((BROADCAST + name).equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
    }
    throw new AssertionError("no " + name + " broadcast");
  }

  private List<String> states(String uri) {
    List<String> states = new ArrayList<>();
    // Collects, in arrival order, the status extra of every broadcast about this URL.
    for (Intent b : broadcasts) {
      if (uri.equals(b.getStringExtra("com.lorrelin.musikdjasmara.extra.FILE"))) states.add(b.getStringExtra("com.lorrelin.musikdjasmara.extra.STATUS"));
    }
    return states;
  }

  private AudioCacheMap read(String filename) throws IOException {
    // Built without a deletion listener, only to read back what the service saved.
    AudioCacheMap map = new AudioCacheMap(null);
    try (DataInputStream in = new DataInputStream(app.openFileInput(filename))) {
      map.read(in);
    }
    return map;
  }

  @Test
  public void downloadsFromTheScreenThenSkipsAndDeletesTheCachedFile() throws Exception {
    Audio605213 activity = open();
    AudioCacheService service = host.service(AudioCacheService.class);
    menu(activity, 12, 0);
    host.run();
    File file = new File(service.getCachePath(url(0)));
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    // One download passes through exactly these three states in this order.
    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url(0)));
    assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(TO_PATH));
    assertEquals(List.of("audio/*"), accepts);

    menu(activity, 12, 0);
    host.run();
    assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
    // The second request was answered from the cache without contacting the server again.
    assertEquals(1, accepts.size());
    // The skipped request leaves the download count alone, so B's download ends it and is saved.
    menu(activity, 12, 1);
    host.run();
    // Track 1's download brought the download count back to zero, which leaves the foreground
    // state and saves the map.
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(read("audio_cache.dat").isInCache(url(1)));

    menu(activity, 19, 0);
    host.run();
    assertFalse(file.exists());
    assertEquals(file.getPath(), last("DELETED").getStringExtra(TO_PATH));
    // After the delete the file is gone and the service no longer lists the URL as cached.
    assertFalse(service.isInCache(url(0)));
  }

  @Test
  public void downloadAndPlayPlaysTheTrackFromItsCachedFile() throws Exception {
    // Every source reports a 1000 ms duration and no preparation delay, so the player can start.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    Audio605213 activity = open();
    menu(activity, 11, 1);
    host.run();
    AudioService player = host.service(AudioService.class);
    assertTrue(host.service(AudioCacheService.class).isInCache(url(1)));
    assertTrue(player.isPlaying());
    assertEquals(url(1), player.getCurrentItem().url);
    // Playback comes from the cached file rather than the network.
    assertFalse(player.isStreaming());
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    Audio605213 activity = open();
    AudioCacheService service = host.service(AudioCacheService.class);
    FileDownloader downloader = host.service(FileDownloader.class);
    menu(activity, 12, 2);
    // Handed over by hand, so the download runs while the screen asks to cancel it.
    downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    // Waits for the first 100 bytes, so the cancel below arrives while the download is running.
    assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
    menu(activity, 13, 2);
    // The cancel intent goes to the same downloader with the next start id.
    downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    // Lets the server send the remaining bytes, so the worker thread is not left blocked on its
    // read.
    slowGo.countDown();
    AppHost.idleWorker(downloader);
    host.run();
    assertEquals(CacheItem.CacheItemState.CANCELLED, service.getItem(url(2)).state);
    assertFalse(new File(service.getCachePath(url(2))).exists());
    // Neither the finished file nor the partial ".part" file is left behind.
    assertFalse(new File(service.getCachePath(url(2)) + ".part").exists());
  }

  @Test
  public void refusedTypeHttpErrorAndFailedDeleteEndInError() throws Exception {
    AudioCacheService service = host.service(AudioCacheService.class);
    host.start(intent("DOWNLOAD", 3));
    host.run();
    assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(url(3)).state);
    // page.mp3 is refused because the server labels it text/html, and nothing is kept on disk.
    assertTrue(last("ERROR").getStringExtra("com.lorrelin.musikdjasmara.extra.ERROR_MESSAGE").contains("text/html"));
    assertFalse(new File(service.getCachePath(url(3))).exists());

    host.start(intent("DOWNLOAD", 4));
    host.run();
    assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(url(4)).state);
    // gone.mp3 fails with the HTTP status in the message.
    assertTrue(last("ERROR").getStringExtra("com.lorrelin.musikdjasmara.extra.ERROR_MESSAGE").contains("404"));

    host.start(intent("DOWNLOAD", 0));
    host.run();
    File file = new File(service.getCachePath(url(0)));
    // A folder with something in it cannot be deleted.
    assertTrue(file.delete() && new File(file, "x").mkdirs());
    host.start(intent("DELETE", 0));
    host.run();
    assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
        last("ERROR").getStringExtra("com.lorrelin.musikdjasmara.extra.ERROR_MESSAGE"));
    // A delete that fails leaves the track listed as cached.
    assertTrue(service.isInCache(url(0)));
  }

  @Test
  public void saveCacheWritesTheDownloadsAndLoadCacheReadsThemBack() throws Exception {
    AudioCacheService service = host.service(AudioCacheService.class);
    // Makes audio_cache.dat the current cache file.
    service.selectCache("audio_cache.dat", false);
    host.start(intent("DOWNLOAD", 0));
    host.run();
    // Removing the file first means the following check depends on this save alone.
    app.deleteFile("audio_cache.dat");
    host.start(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
    host.run();
    assertTrue(read("audio_cache.dat").isInCache(url(0)));

    // As after a restart: nothing of the cache left in memory.
    AudioCacheService.putCacheMap("audio_cache.dat", null);
    service.cache = new AudioCacheMap(null);
    host.start(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class));
    host.run();
    // LOADED names the file that was read back.
    assertEquals("audio_cache.dat", last("LOADED").getStringExtra("com.lorrelin.musikdjasmara.extra.FILENAME"));
    assertTrue(service.isInCache(url(0)));
    // The downloaded bytes are still at the path the reloaded map gives.
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachePath(url(0))).toPath()));

    // A delete that comes after the saver read the map, before its result, is saved by the next
    // save of a changed cache.
    host.start(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
    AudioCacheSaver saver = host.service(AudioCacheSaver.class);
    // Handed over by hand so that the saver's work runs now, before the delete below.
    saver.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    AppHost.idleWorker(saver);
    // Lets a second pass on the system clock between that save and the delete.
    SystemClock.sleep(1000);
    assertTrue(new File(service.getCachePath(url(0))).delete());
    host.start(intent("DELETE", 0));
    host.start(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra("com.lorrelin.musikdjasmara.extra.ONLY_IF_CHANGED", true));
    host.run();
    assertFalse(read("audio_cache.dat").isInCache(url(0)));
  }

  /**
   * The screen's file holds url(0), already downloaded, while the service works on other.dat.
   */
  @Test
  public void bindingSavesTheOpenCacheMergesTheScreensFileAndLateDownloadsGoToTheirFile() throws Exception {
    AudioCacheMap old = new AudioCacheMap(null);
    old.setFilename(url(0), old.makeFilename(url(0)));
    old.setCached(url(0), true);
    File oldFile = new File(old.getPath(url(0)));
    assertTrue(oldFile.getParentFile().mkdirs());
    Files.write(oldFile.toPath(), AUDIO);
    try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio605213_cache.dat", 0))) {
      old.write(out);
    }
    AudioCacheService service = host.service(AudioCacheService.class);
    service.selectCache("other.dat", false);
    host.run();
    service.downloadFile(url(1));
    // The download intent is held back and delivered only after the screen has switched the cache.
    Intent download = shadowOf(app).getNextStartedService();

    open();
    // Binding the screen makes audio_cache.dat current and merges in the screen's old file. That
    // file is then deleted and recorded as not found. The open map, other.dat, is saved with
    // url(1) still queued.
    assertEquals("audio_cache.dat", service.currentFilename);
    assertTrue(service.isInCache(url(0)));
    assertFalse(app.getFileStreamPath("Audio605213_cache.dat").exists());
    assertTrue(AudioCacheService.wasNotFound(app, "Audio605213_cache.dat"));
    assertEquals(CacheItem.CacheItemState.QUEUED, read("other.dat").getCacheState(url(1)));

    // The download asked for under other.dat ends after the switch: it is recorded there.
    host.start(download);
    host.run();
    assertTrue(read("other.dat").isInCache(url(1)));
    // The late download is written to other.dat, not to the map that is now current.
    assertFalse(service.isDownloaded(url(1)));
    assertEquals(url(1), last("DOWNLOADED").getStringExtra(FROM_URI));
  }

  @Test
  public void mergeKeepsThisMapsFileAndDeletesTheOthers() throws Exception {
    List<String> deleted = new ArrayList<>();
    // Records each file the merge deletes as "uri path ok".
    AudioCacheMap mine = new AudioCacheMap((uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
    AudioCacheMap theirs = new AudioCacheMap(null);
    mine.setFilename("u", "a.mp3");
    mine.setCached("u", true);
    theirs.setFilename("u", "b.mp3");
    theirs.setCached("u", true);
    // "v" has a filename in theirs but is not marked cached.
    theirs.setFilename("v", "v.mp3");
    File dir = new File(mine.getDirectory());
    assertTrue(dir.mkdirs() && new File(dir, "a.mp3").createNewFile() && new File(dir, "b.mp3").createNewFile());
    mine.mergeFrom(theirs);
    // Runs whatever the merge left pending on the main looper or in services before the files are
    // checked.
    host.run();
    assertEquals(dir + "/a.mp3", mine.getPath("u"));
    assertTrue(new File(dir, "a.mp3").exists());
    assertFalse(new File(dir, "b.mp3").exists());
    // For the shared URL, mine keeps its own file and the other map's file is deleted and reported
    // once. For "v", mine takes the other map's filename.
    assertEquals(List.of("u " + dir + "/b.mp3 true"), deleted);
    assertEquals(dir + "/v.mp3", mine.getPath("v"));
  }
}
