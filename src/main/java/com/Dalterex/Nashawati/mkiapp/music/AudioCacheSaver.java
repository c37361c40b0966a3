package com.Dalterex.Nashawati.mkiapp.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME (see AudioCacheService.getCacheMap) to the file of that
 * name in the app's files directory, and answers SAVED, CANCELLED or ERROR with FILENAME. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
  /**
   * Set when the service is destroyed. A save not yet begun then leaves the file as it was.
   */
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * The notification the saver and the updater show while in the foreground. Its channel is
   * created by AudioCacheService, which starts them.
   */
  static Notification createNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }

  /**
   * Writes to a temporary file first and then renames it, so the file is never left half
   * written. Synchronized because the saver and the updater may write the same file. Also used by
   * the updater.
   */
  static synchronized void writeMap(Context context, String fileName, AudioCacheMap map)
      throws IOException {
    String tempName = fileName + ".tmp";
    try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
      out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
    } catch (JSONException e) {
      throw new IOException("Unwritable audio cache " + fileName, e);
    }
    File temp = context.getFileStreamPath(tempName);
    if (!temp.renameTo(context.getFileStreamPath(fileName))) {
      temp.delete();
      throw new IOException("Unable to replace " + fileName);
    }
  }

  /**
   * startForegroundService requires startForeground soon after, so it is called here on the main
   * thread rather than when the intent's turn comes.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      startForeground(R.id.audio_cache_notification, createNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String fileName = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String result;
    if (map == null) {
      result = "ERROR";
    } else if (cancelled) {
      result = "CANCELLED";
    } else {
      try {
        writeMap(this, fileName, map);
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
        result = "ERROR";
      }
    }
    Intent reply = new Intent("com.example.mkiapp.music.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.example.mkiapp.music.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    stopForeground(true);
  }
}
