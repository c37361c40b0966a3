package com.Dalterex.Nashawati.mkiapp.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file named by FILENAME from the app's files directory and registers its map with
 * AudioCacheService.putCacheMap under that name. It answers LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR, each with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
  /**
   * Set when the service is destroyed while a file is being read. The map read is then dropped.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /**
   * Also used by the updater.
   *
   * @throws FileNotFoundException when there is no such file.
   * @throws IOException when the file can't be read or parsed.
   */
  static AudioCacheMap readMap(Context context, String fileName) throws IOException {
    StringBuilder text = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        context.openFileInput(fileName), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null)
        text.append(line).append('\n');
      return AudioCacheMap.fromJson(new JSONObject(text.toString()));
    } catch (JSONException | IllegalArgumentException e) {
      // IllegalArgumentException comes from an unknown status name, or from a file name with a
      // path separator.
      throw new IOException("Unreadable audio cache file " + fileName, e);
    }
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
    String result;
    if (fileName == null || fileName.length() == 0) {
      result = "ERROR";
    } else {
      try {
        AudioCacheMap map = readMap(this, fileName);
        if (cancelled) {
          result = "CANCELLED";
        } else {
          AudioCacheService.putCacheMap(fileName, map);
          result = "LOADED";
        }
      } catch (FileNotFoundException e) {
        result = "FILE_NOT_FOUND";
      } catch (IOException e) {
        e.printStackTrace();
        result = "ERROR";
      }
    }
    Intent reply = new Intent("com.example.mkiapp.music.AudioCacheLoader.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtra("com.example.mkiapp.music.extra.FILENAME", fileName);
    reply.putExtra("com.example.mkiapp.music.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.example.mkiapp.music.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
  }
}
