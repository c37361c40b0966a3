package com.Dalterex.Nashawati.mkiapp.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The app's playback service. It keeps the playlist that the playlist manager tells it of, and
 * plays a track's file from the audio cache with the platform's MediaPlayer.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
  private static final String TAG = "AudioService";

  static final String ACTION_PLAY = "com.Dalterex.Nashawati.mkiapp.music.AudioService.action.PLAY";
  /**
   * The cache file name of the AudioCacheMap that holds the track.
   */
  static final String EXTRA_CACHE_KEY = "com.Dalterex.Nashawati.mkiapp.music.AudioService.extra.CACHE_KEY";
  /**
   * The track's URL, its key in that map.
   */
  static final String EXTRA_URL = "com.Dalterex.Nashawati.mkiapp.music.AudioService.extra.URL";

  /**
   * The playlist last loaded or expanded.
   */
  static volatile Playlist playlist;

  private MediaPlayer player;

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }

  /**
   * An intent that has this service play the cached file of the track with the given URL.
   */
  static Intent createPlayIntent(Context context, String cacheKey, String url) {
    Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
    intent.putExtra(EXTRA_CACHE_KEY, cacheKey);
    intent.putExtra(EXTRA_URL, url);
    return intent;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
      String url = intent.getStringExtra(EXTRA_URL);
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap(intent.getStringExtra(EXTRA_CACHE_KEY));
      if (cacheMap != null && cacheMap.hasFile(url)) {
        play(cacheMap.getFilePath(url));
      } else {
        Log.w(TAG, "Not in the cache: " + url);
      }
    }
    return START_NOT_STICKY;
  }

  private void play(String path) {
    release();
    player = new MediaPlayer();
    player.setOnCompletionListener(this);
    try {
      player.setDataSource(path);
      player.prepare();
      player.start();
    } catch (IOException | RuntimeException e) {
      Log.e(TAG, "Unable to play " + path, e);
      release();
    }
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    release();
    stopSelf();
  }

  @Override
  public void onDestroy() {
    release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
