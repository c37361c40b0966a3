package com.Dalterex.Nashawati.mkiapp.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.Dalterex.Nashawati.mkiapp.music.CacheItem.Status;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the current one, named by
 * AUDIO_CACHE_FILENAME, and writes that file. It answers SAVED, CANCELLED or ERROR with the
 * extras it was given, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT travel back. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
  static final String ACTION_SET_DOWNLOADED =
      "com.example.mkiapp.music.AudioCacheUpdater.action.SET_DOWNLOADED";

  /**
   * Set when the service is destroyed. An update not yet written is then dropped.
   */
  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
      return;
    String fileName = intent.getStringExtra("com.example.mkiapp.music.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.example.mkiapp.music.extra.KEY");
    String path = intent.getStringExtra("com.example.mkiapp.music.extra.PATH");
    String result;
    if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0
        || path == null || path.length() == 0) {
      result = "ERROR";
    } else {
      try {
        // The registered map is the freshest, then the file's. A file not yet written starts a
        // new map.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
          try {
            map = AudioCacheLoader.readMap(this, fileName);
          } catch (FileNotFoundException e) {
            map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
          }
        }
        // The downloader wrote into the map's directory, so the name is all the map needs.
        map.setFileName(key, new File(path).getName());
        map.setHasFile(key, true);
        map.setStatus(key, Status.DOWNLOADED);
        if (cancelled) {
          result = "CANCELLED";
        } else {
          AudioCacheSaver.writeMap(this, fileName, map);
          result = "SAVED";
        }
      } catch (IOException e) {
        e.printStackTrace();
        result = "ERROR";
      }
    }
    Intent reply = new Intent("com.example.mkiapp.music.AudioCacheUpdater.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    stopForeground(true);
  }
}
