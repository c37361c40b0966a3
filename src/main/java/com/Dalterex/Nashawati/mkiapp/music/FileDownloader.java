package com.Dalterex.Nashawati.mkiapp.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time. It broadcasts DOWNLOADING, then
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Every broadcast carries the
 * extras of the request, such as AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The data goes
 * to TO_PATH plus ".part" first, so a download that fails or is cancelled leaves no file.
 */
public class FileDownloader extends IntentService {
  static final String ACTION_CANCEL = "com.example.mkiapp.music.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.example.mkiapp.music.FileDownloader.broadcast.";
  private static final int TIMEOUT_MILLIS = 30000;
  /**
   * The least time between two PROGRESS broadcasts, since each one updates a notification.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  /**
   * URLs with a CANCEL not yet handled. onStartCommand adds them at once, the download of such a
   * URL stops at its next read, and the CANCEL intent itself clears its URL when its turn comes,
   * so a download queued after the CANCEL runs normally.
   */
  private final Set<String> cancelledUris =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread, so a CANCEL takes effect without waiting behind the running download.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String uri = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
      if (uri != null)
        cancelledUris.add(uri);
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String uri = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
    if (ACTION_CANCEL.equals(intent.getAction())) {
      if (uri != null)
        cancelledUris.remove(uri);
      return;
    }
    String toPath = intent.getStringExtra("com.example.mkiapp.music.extra.TO_PATH");
    if (uri == null || toPath == null || toPath.length() == 0) {
      broadcastError(intent, "No URI or path to download to");
      return;
    }
    if (cancelledUris.remove(uri)) {
      broadcastManager.sendBroadcast(reply("CANCELLED", intent));
      return;
    }
    broadcastManager.sendBroadcast(reply("DOWNLOADING", intent));
    File part = new File(toPath + ".part");
    try {
      if (download(intent, uri, part)) {
        if (!part.renameTo(new File(toPath)))
          throw new IOException("Unable to write " + toPath);
        broadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
      } else {
        broadcastManager.sendBroadcast(reply("CANCELLED", intent));
      }
    } catch (IOException e) {
      broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
    } finally {
      part.delete();
    }
  }

  /**
   * Streams the response into part. Returns false when the download was cancelled. An HTTP error
   * status or a content type listed in UNACCEPTABLE_MIME_TYPES is thrown as an IOException whose
   * message says so.
   */
  private boolean download(Intent intent, String uri, File part) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      String accept = intent.getStringExtra("com.example.mkiapp.music.extra.ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300)
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      // "text/html; charset=utf-8" is compared as "text/html".
      String type = connection.getContentType();
      type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(
          "com.example.mkiapp.music.extra.UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(type))
        throw new IOException("Unacceptable content type " + type + " from " + uri);
      long total = Math.max(connection.getContentLength(), 0); // 0 when unknown
      long progress = 0;
      long lastBroadcast = 0;
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
          if (cancelledUris.remove(uri))
            return false;
          out.write(buffer, 0, count);
          progress += count;
          long now = SystemClock.elapsedRealtime();
          if (lastBroadcast == 0 || now - lastBroadcast >= PROGRESS_INTERVAL_MILLIS) {
            lastBroadcast = now;
            broadcastManager.sendBroadcast(reply("PROGRESS", intent)
                .putExtra("com.example.mkiapp.music.extra.PROGRESS_BYTES", progress)
                .putExtra("com.example.mkiapp.music.extra.TOTAL_BYTES", total));
          }
        }
      }
      return true;
    } finally {
      connection.disconnect();
    }
  }

  private void broadcastError(Intent request, String message) {
    broadcastManager.sendBroadcast(reply("ERROR", request)
        .putExtra("com.example.mkiapp.music.extra.ERROR_MESSAGE", message));
  }

  /**
   * A broadcast of the given name that carries all the request's extras.
   */
  private static Intent reply(String name, Intent request) {
    Intent reply = new Intent(BROADCAST + name);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(request);
    return reply;
  }
}
