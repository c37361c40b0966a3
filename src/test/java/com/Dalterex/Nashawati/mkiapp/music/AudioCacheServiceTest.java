package com.Dalterex.Nashawati.mkiapp.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Dalterex.Nashawati.mkiapp.music.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives the real AudioCacheService. The helper services it starts by intent are run for real,
 * one instance per class as on a device, and downloads come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Each broadcast action is this prefix plus a suffix such as DOWNLOADED; setUp, find and count
   * rebuild full actions by joining the two.
   */
  private static final String BROADCAST = "com.example.mkiapp.music.AudioCache.broadcast.";
  /**
   * Extra keys are this prefix plus a name such as FROM_URI or TO_PATH.
   */
  private static final String EXTRA = "com.example.mkiapp.music.extra.";
  /**
   * Every cache key a test uses; tearDown drops the in-memory map and deletes the file for each
   * one.
   */
  private static final String[] CACHE_FILES = {"first.json", "second.json", "small.json"};
  private static final byte[] AUDIO = new byte[20000];

  static {
    // Byte i is (byte) i, so the values cycle every 256 bytes (AUDIO[256] is 0, AUDIO[200] is
    // -56), and assertArrayEquals catches a shifted or cut-short copy.
    for (int i = 0; i < AUDIO.length; i++)
      AUDIO[i] = (byte) i;
  }

  private Application app;
  private String oldTmpDir;
  private HttpServer server;
  private ExecutorService serverThreads;
  private String base;
  /**
   * Written on a server thread and read on the test thread, hence volatile.
   */
  private volatile String acceptHeader;
  /**
   * Set by trickle once its first chunk has been flushed, so a test can wait until a download is
   * under way before cancelling it.
   */
  private volatile boolean trickling;
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Runs on the test thread whenever the main looper is idled, so the list needs no locking.
      broadcasts.add(intent);
    }
  };
  /**
   * Every AudioCacheService built by newService, kept so tearDown can destroy it.
   */
  private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
  /**
   * One controller per helper class name, as on a device where a started service has a single
   * instance.
   */
  private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
  /**
   * Raised before each start command handed to a helper, so start ids are never reused.
   */
  private int startId;

  @Before
  public void setUp() throws IOException {
    app = RuntimeEnvironment.getApplication();
    // As on a device, where java.io.tmpdir is the app's cache directory.
    oldTmpDir = System.getProperty("java.io.tmpdir");
    // Restored in tearDown; it must be set before any service is created.
    System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool, so a trickling response does not hold up the other requests.
    serverThreads = Executors.newCachedThreadPool();
    server.setExecutor(serverThreads);
    server.createContext("/audio/", exchange -> {
      acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
      respond(exchange, 200, "audio/mpeg", AUDIO);
    });
    server.createContext("/page.html", exchange -> respond(exchange, 200,
        "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8)));
    server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "text/plain",
        "gone".getBytes(StandardCharsets.UTF_8)));
    server.createContext("/slow.mp3", this::trickle);
    server.start();
    // Built from the port the system chose, which is only known once the server is bound.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
        "ERROR", "SAVED", "LOADED"})
      filter.addAction(BROADCAST + action);
    // An IntentFilter rejects any intent carrying a category the filter lacks, so broadcasts sent
    // with the default category match only because of this line.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  @After
  public void tearDown() {
    // Unregistered first, so nothing is recorded while services are being destroyed.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    // Destroyed services unregister their receivers from the LocalBroadcastManager, which is
    // shared by every test.
    for (ServiceController<AudioCacheService> service : services)
      service.destroy();
    for (ServiceController<? extends Service> helper : helpers.values())
      helper.destroy();
    // Stopping the server and interrupting its threads ends trickle's sleep, and its loop exits
    // through the catch.
    server.stop(0);
    serverThreads.shutdownNow();
    for (String name : CACHE_FILES) {
      // Putting null drops the static in-memory map for the key, so the next test starts from
      // nothing.
      AudioCacheService.putCacheMap(name, null);
      app.deleteFile(name);
    }
    // Clears the AudioCacheService preferences, so the next test does not inherit them.
    app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).edit().clear().commit();
    // deleteTree empties the audio_cache directory and then removes it.
    deleteTree(new File(app.getCacheDir(), "audio_cache"));
    System.setProperty("java.io.tmpdir", oldTmpDir);
  }

  @Test
  public void downloadsThenFindsTheFileInCacheThenDeletesIt() throws Exception {
    AudioCacheService service = newService();
    String url = base + "/audio/one.mp3";
    assertTrue(service.download(url));
    // Waits for a DOWNLOADED broadcast for this URL; TO_PATH must then match getFilePath.
    await("download", () -> find("DOWNLOADED", "FROM_URI", url) != null);
    File file = new File(service.getFilePath(url));
    assertEquals(file.getPath(),
        find("DOWNLOADED", "FROM_URI", url).getStringExtra(EXTRA + "TO_PATH"));
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    assertEquals(Status.DOWNLOADED, service.getCacheItem(url).status);
    assertEquals("audio/*", acceptHeader);

    assertTrue(service.download(url));
    await("already in cache", () -> find("ALREADY_IN_CACHE", "FROM_URI", url) != null);
    // One DOWNLOADING broadcast across both calls shows the second call was answered from the
    // cache.
    assertEquals(1, count("DOWNLOADING"));
    assertTrue("no download, no notification", shadowOf(service).isForegroundStopped());
    // An empty URL is refused at once, and no foreground notification is left running.
    assertFalse(service.download(""));
    assertTrue(shadowOf(service).isForegroundStopped());

    assertTrue(service.deleteCached(url));
    await("delete", () -> find("DELETED", "FROM_URI", url) != null);
    assertFalse(file.exists());
    assertFalse(service.hasFile(url));
    // After the delete the item stays known, but its status goes back to READY.
    assertEquals(Status.READY, service.getCacheItem(url).status);
  }

  @Test
  public void savesThenLoadsInANewServiceThenMergesByRequestLoad() throws Exception {
    AudioCacheService first = newService();
    String a = base + "/audio/a.mp3";
    String b = base + "/audio/b.mp3";
    // first.json holds only a; b is added after it is saved, so only second.json holds both.
    first.setItemSizeStatus(a, 123, Status.DOWNLOADING);
    save(first, "first.json");
    first.setItemSize(b, 7);
    save(first, "second.json");
    // Removed from the list as well, so tearDown does not destroy it a second time.
    services.remove(0).destroy();
    // As in a new process, nothing is left in memory.
    AudioCacheService.putCacheMap("first.json", null);
    AudioCacheService.putCacheMap("second.json", null);

    AudioCacheService second = newService();
    String c = base + "/audio/c.mp3";
    second.setItemSize(c, 9);
    // Setting the key makes the service load first.json through a helper service, which only runs
    // inside await.
    second.setCurrentKey("first.json");
    await("load", () -> find("LOADED", "FILENAME", "first.json") != null);
    assertEquals(123, second.getCacheItem(a).size);
    assertEquals("what was in memory before the key is kept", 9, second.getCacheItem(c).size);
    assertEquals("a download saved as running comes back cancelled", Status.CANCELLED,
        second.getCacheItem(a).status);
    // b was saved only in second.json, so loading first.json does not bring it back.
    assertFalse(second.hasItem(b));

    second.requestLoad("second.json");
    // requestLoad merges second.json into the map and then deletes the file.
    await("merge and delete", () -> second.hasItem(b)
        && !app.getFileStreamPath("second.json").exists());
    assertEquals(7, second.getCacheItem(b).size);
    assertEquals(123, second.getCacheItem(a).size);
    second.requestLoad("second.json");
    // Once a file has been merged, asking again queues no start intent.
    assertNull("a merged file is not asked for again", shadowOf(app).peekNextStartedService());
  }

  @Test
  public void refusesHtmlAndHttpErrorsAndCancelsARunningDownload() throws Exception {
    AudioCacheService service = newService();
    String page = base + "/page.html";
    String missing = base + "/missing.mp3";
    // Both a text/html body and an HTTP 404 must end with the item in ERROR.
    for (String url : new String[] {page, missing}) {
      assertTrue(service.download(url));
      await("error for " + url, () -> service.getCacheItem(url).status == Status.ERROR);
    }
    // Each ERROR broadcast carries its message and the failing URL under FILE.
    assertEquals(page, find("ERROR", "ERROR_MESSAGE", "Unacceptable content type text/html from "
        + page).getStringExtra(EXTRA + "FILE"));
    assertEquals(missing, find("ERROR", "ERROR_MESSAGE", "HTTP 404 Not Found")
        .getStringExtra(EXTRA + "FILE"));

    String slow = base + "/slow.mp3";
    assertTrue(service.download(slow));
    // The cancel is only meaningful once trickle has sent data.
    await("download under way", () -> trickling);
    service.cancelDownload(slow);
    await("cancel", () -> service.getCacheItem(slow).status == Status.CANCELLED);
    // The cache directory must be empty after the cancel.
    assertEquals("no file, whole or partial, is left", 0,
        new File(service.getCacheDirectory()).list().length);
  }

  @Test
  public void reportsAMissingCacheFileOnLoad() throws Exception {
    AudioCacheService service = newService();
    service.setCurrentKey("first.json");
    await("error", () -> find("ERROR", "FILE", "") != null);
    // A missing file ends with an ERROR broadcast and no LOADED broadcast for the key.
    assertNull(find("LOADED", "FILENAME", "first.json"));
  }

  @Test
  public void dropsTheOldestItemPastCapacityAndDeletesItsFile() throws Exception {
    // Put before the service starts; with three downloads into it, the first URL is expected to be
    // evicted.
    AudioCacheService.putCacheMap("small.json", new AudioCacheMap(2, null));
    AudioCacheService service = newService();
    service.setCurrentKey("small.json");
    String[] urls = {base + "/audio/1.mp3", base + "/audio/2.mp3", base + "/audio/3.mp3"};
    String[] paths = new String[urls.length];
    for (int i = 0; i < urls.length; i++) {
      String url = urls[i];
      assertTrue(service.download(url));
      await("download " + url, () -> find("DOWNLOADED", "FROM_URI", url) != null);
      // Paths are read right after each download, before any later eviction could remove the item.
      paths[i] = service.getFilePath(url);
    }
    Intent deleted = find("DELETED", "FROM_URI", urls[0]);
    assertNotNull(deleted);
    // The DELETED broadcast names the file removed for the oldest URL.
    assertEquals(paths[0], deleted.getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(new File(paths[0]).exists());
    assertFalse(service.hasItem(urls[0]));
    assertTrue(new File(paths[1]).exists() && new File(paths[2]).exists());
  }

  private AudioCacheService newService() {
    // Only created, never started; the tests call the service's methods directly.
    ServiceController<AudioCacheService> controller =
        Robolectric.buildService(AudioCacheService.class).create();
    services.add(controller);
    return controller.get();
  }

  private void save(AudioCacheService service, String fileName) throws Exception {
    // Sends SAVE_CACHE straight to onStartCommand with start id 1, then waits for SAVED with the
    // same file name.
    service.onStartCommand(new Intent("com.example.mkiapp.music.AudioCache.action.SAVE_CACHE")
        .putExtra(EXTRA + "FILENAME", fileName), 0, 1);
    await("save " + fileName, () -> find("SAVED", "FILENAME", fileName) != null);
  }

  /**
   * Runs the started helper services and the main looper, so their broadcasts are delivered,
   * until the condition holds.
   */
  private void await(String what, BooleanSupplier condition) throws Exception {
    // A ten-second deadline; the condition is checked before each pass, so a condition that
    // already holds returns at once.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      // Helpers run first, so the broadcasts they send are delivered by the idle on the next line.
      startHelpers();
      shadowOf(Looper.getMainLooper()).idle();
      // A short sleep gives server and download threads time to make progress between passes.
      Thread.sleep(10);
    }
  }

  /**
   * Hands each started intent to the one instance of its service, created on first use.
   */
  @SuppressWarnings("unchecked")
  private void startHelpers() throws ClassNotFoundException {
    Intent intent;
    // Drains the queue of started intents, including any queued while earlier ones were being
    // handled.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> helper = helpers.get(name);
      if (helper == null) {
        // The service class is loaded by the name in the intent's component and created once;
        // later intents reuse it.
        helper = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
        helpers.put(name, helper);
      }
      // Every intent reaches the helper's onStartCommand with a fresh start id.
      helper.withIntent(intent).startCommand(0, ++startId);
    }
  }

  /**
   * Returns the first recorded broadcast with the action and extra value, in order of receipt, or
   * null; value must not be null.
   */
  private Intent find(String action, String extra, String value) {
    for (Intent intent : broadcasts)
      if ((BROADCAST + action).equals(intent.getAction())
          && value.equals(intent.getStringExtra(EXTRA + extra)))
        return intent;
    return null;
  }

  private int count(String action) {
    int count = 0;
    for (Intent intent : broadcasts)
      if ((BROADCAST + action).equals(intent.getAction()))
        count++;
    return count;
  }

  private static void respond(HttpExchange exchange, int code, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    // The declared length equals the body length, so the client reads exactly the bytes sent.
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * Promises a large file and sends it slowly, until the client goes away or the test ends.
   */
  private void trickle(HttpExchange exchange) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
    // Promises 10,000,000 bytes but sends at most 500 chunks of 1000, about 10 seconds at 20 ms
    // each, so the download never finishes on its own.
    exchange.sendResponseHeaders(200, 10_000_000);
    try (OutputStream out = exchange.getResponseBody()) {
      for (int i = 0; i < 500; i++) {
        out.write(AUDIO, 0, 1000);
        out.flush();
        // Set only after the first chunk is flushed, so the client has started reading.
        trickling = true;
        Thread.sleep(20);
      }
    } catch (IOException | InterruptedException e) {
      // The client cancelled, or the server stopped.
    } finally {
      // Closing the exchange also frees the connection when the loop ended early.
      exchange.close();
    }
  }

  private static void deleteTree(File file) {
    // listFiles returns null for a plain file or a missing path, which ends the recursion.
    File[] children = file.listFiles();
    if (children != null)
      for (File child : children)
        deleteTree(child);
    // Children are deleted first, because a directory that still has entries cannot be deleted.
    file.delete();
  }
}
