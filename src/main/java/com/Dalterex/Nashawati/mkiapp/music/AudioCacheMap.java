package com.Dalterex.Nashawati.mkiapp.music;

import com.Dalterex.Nashawati.mkiapp.music.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URL, in the order they were added. Past its
 * capacity the map drops its oldest items and deletes their files. The files live in one
 * directory, and each item holds only its file name. All methods lock the map, because the helper
 * services use it from their worker threads.
 */
public class AudioCacheMap {
  /**
   * Told of each item dropped for capacity, with the path of its file ("" if it had none). The
   * result is false only when the file exists and could not be deleted.
   */
  public interface RemovalListener {
    void onRemoved(String key, String fileName, boolean result);
  }

  /**
   * Keeps nothing: its capacity is 0, so every item added is dropped again at once.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  volatile CacheController.StatusListener statusListener;
  volatile RemovalListener removalListener;

  private final int capacity;
  private final Map<String, CacheItem> items = new LinkedHashMap<>();
  /**
   * On Android java.io.tmpdir is the app's cache directory.
   */
  private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache")
      .getPath();

  public AudioCacheMap(int capacity, RemovalListener removalListener) {
    this.capacity = capacity;
    this.removalListener = removalListener;
  }

  /**
   * Adds copies of the other map's items whose keys this map lacks, after its own items.
   */
  public void merge(AudioCacheMap other) {
    // Copied before this map is locked, so two maps merging into each other cannot deadlock.
    Map<String, CacheItem> copies = other.copyItems();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : copies.entrySet())
        if (!items.containsKey(entry.getKey()))
          items.put(entry.getKey(), entry.getValue());
      trim();
    }
  }

  public synchronized void setSize(String key, int size) {
    item(key).size = size;
  }

  public synchronized void setSizeAndStatus(String key, int size, Status status) {
    item(key).size = size;
    setStatus(key, status);
  }

  /**
   * The status listener hears of it only when the status really changes.
   */
  public synchronized void setStatus(String key, Status status) {
    CacheItem item = item(key);
    if (item.status != status) {
      item.status = status;
      CacheController.StatusListener listener = statusListener;
      if (listener != null)
        listener.onStatusChanged(key, status);
    }
  }

  public synchronized void setHasFile(String key, boolean hasFile) {
    item(key).hasFile = hasFile;
  }

  public synchronized void setFileName(String key, String fileName) {
    item(key).fileName = fileName;
  }

  /**
   * READY for a key not in the map.
   */
  public synchronized Status getStatus(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.status : Status.READY;
  }

  /**
   * A copy of the item, or an empty item for a key not in the map.
   */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.copy() : CacheItem.empty();
  }

  public synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  /**
   * Tells only whether the item is flagged as cached, not whether its file is still on disk.
   */
  public synchronized boolean hasFile(String key) {
    CacheItem item = items.get(key);
    return item != null && item.hasFile;
  }

  /**
   * The SHA-1 of the URL in hex, followed by the extension of the URL's last path segment when it
   * has a short one. For example "http://host/a/song.mp3?x=1" gives a name ending in ".mp3".
   */
  public String createFileName(String url) {
    String name = url.replaceFirst("[?#].*", "");
    name = name.substring(name.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    String extension = dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")
        ? name.substring(dot) : "";
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(
          url.getBytes(StandardCharsets.UTF_8)))
        hex.append(String.format("%02x", b));
      return hex + extension;
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e); // Every Java platform has SHA-1.
    }
  }

  public synchronized String getDirectory() {
    return directory;
  }

  /**
   * The directory holding the item's file, or "" when the item has no file name.
   */
  public synchronized String getFileFolder(String key) {
    return getFilePath(key).length() > 0 ? directory : "";
  }

  /**
   * The path of the item's file, or "" when the item has no file name.
   */
  public synchronized String getFilePath(String key) {
    CacheItem item = items.get(key);
    return item != null ? pathOf(item) : "";
  }

  /**
   * Writes the capacity, the directory and the items in order. Items are objects with key,
   * status, size, hasFile and fileName.
   */
  public synchronized JSONObject toJson() throws JSONException {
    JSONArray array = new JSONArray();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      array.put(new JSONObject()
          .put("key", entry.getKey())
          .put("status", item.status.name())
          .put("size", item.size)
          .put("hasFile", item.hasFile)
          .put("fileName", item.fileName));
    }
    return new JSONObject()
        .put("capacity", capacity)
        .put("directory", directory)
        .put("items", array);
  }

  /**
   * Reads what toJson wrote, without listeners. A download that was QUEUED or DOWNLOADING when the
   * map was saved has stopped since, so it comes back CANCELLED.
   */
  public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
    AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
    map.directory = json.getString("directory");
    JSONArray array = json.getJSONArray("items");
    for (int i = 0; i < array.length(); i++) {
      JSONObject object = array.getJSONObject(i);
      CacheItem item = CacheItem.empty();
      item.status = Status.valueOf(object.getString("status"));
      if (item.status == Status.QUEUED || item.status == Status.DOWNLOADING)
        item.status = Status.CANCELLED;
      item.size = object.getInt("size");
      item.hasFile = object.getBoolean("hasFile");
      item.fileName = object.getString("fileName");
      map.items.put(object.getString("key"), item);
    }
    return map;
  }

  private synchronized Map<String, CacheItem> copyItems() {
    Map<String, CacheItem> copies = new LinkedHashMap<>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
      copies.put(entry.getKey(), entry.getValue().copy());
    return copies;
  }

  /**
   * The item of the key, added as a new empty item if the map lacks it.
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = CacheItem.empty();
      items.put(key, item);
      trim();
    }
    return item;
  }

  private String pathOf(CacheItem item) {
    if (item.fileName == null || item.fileName.length() == 0)
      return "";
    return new File(directory, item.fileName).getPath();
  }

  /**
   * Drops the oldest items past the capacity, deleting their files.
   */
  private void trim() {
    Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
    while (items.size() > capacity && iterator.hasNext()) {
      Map.Entry<String, CacheItem> oldest = iterator.next();
      iterator.remove();
      String path = pathOf(oldest.getValue());
      File file = new File(path);
      boolean result = path.length() == 0 || !file.exists() || file.delete();
      RemovalListener listener = removalListener;
      if (listener != null)
        listener.onRemoved(oldest.getKey(), path, result);
    }
  }
}
