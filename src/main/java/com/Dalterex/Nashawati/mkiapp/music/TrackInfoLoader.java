package com.Dalterex.Nashawati.mkiapp.music;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Resolves a track off the main thread: its file when the audio cache holds one, else its URL,
 * which must answer. The listener is called on the loader's thread, with onError and then
 * onLoaded(null) when the track can't be had.
 */
public class TrackInfoLoader implements Runnable {
  /**
   * The track is not there: no such file, or the server answered 404 or 410.
   */
  static final int ERROR_NOT_FOUND = -1;
  /**
   * The location is no URL that can be opened.
   */
  static final int ERROR_BAD_LOCATION = -2;
  /**
   * The server could not be reached or answered with another error.
   */
  static final int ERROR_CONNECTION = -3;

  private static final int TIMEOUT_MILLISECS = 10000;

  public interface Listener {
    void onLoaded(TrackInfo info);

    void onError(String url, int code);
  }

  private final CacheController cache;
  private final AudioItem item;
  private final Listener listener;

  /**
   * @param cache the audio cache, or null when it isn't bound.
   */
  public TrackInfoLoader(CacheController cache, AudioItem item, Listener listener) {
    this.cache = cache;
    this.item = item;
    this.listener = listener;
  }

  public void start() {
    new Thread(this, "TrackInfoLoader").start();
  }

  @Override
  public void run() {
    String url = item.location;
    if (cache != null && cache.hasFile(url) && new File(cache.getFilePath(url)).exists()) {
      listener.onLoaded(new TrackInfo(cache.getFilePath(url), true));
      return;
    }
    int code = check(url);
    if (code == 0) {
      listener.onLoaded(new TrackInfo(url, false));
    } else {
      listener.onError(url, code);
      listener.onLoaded(null);
    }
  }

  /**
   * Returns 0 when the location answers, else the error code.
   */
  private static int check(String location) {
    if (location == null) {
      return ERROR_BAD_LOCATION;
    }
    try {
      URLConnection connection = new URL(location).openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLISECS);
      connection.setReadTimeout(TIMEOUT_MILLISECS);
      if (!(connection instanceof HttpURLConnection)) {
        connection.getInputStream().close();
        return 0;
      }
      HttpURLConnection http = (HttpURLConnection) connection;
      try {
        http.setRequestMethod("HEAD");
        int status = http.getResponseCode();
        if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) {
          return ERROR_NOT_FOUND;
        }
        return status < 400 ? 0 : ERROR_CONNECTION;
      } finally {
        http.disconnect();
      }
    } catch (MalformedURLException e) {
      return ERROR_BAD_LOCATION;
    } catch (FileNotFoundException e) {
      return ERROR_NOT_FOUND;
    } catch (IOException e) {
      return ERROR_CONNECTION;
    }
  }
}
