package com.Dalterex.Nashawati.mkiapp.music;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it, and results of
 * the asynchronous calls arrive as its local broadcasts.
 */
public interface CacheController {
  /**
   * Told of each change of an item's status. The key is the item's URL.
   */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  void setItemSize(String key, int size);

  void setItemSizeStatus(String key, int size, CacheItem.Status status);

  void setItemStatus(String key, CacheItem.Status status);

  /**
   * Sets whether the item's file is cached.
   */
  void setItemFlag(String key, boolean flag);

  /**
   * Starts downloading the URL into the cache. With overwrite set, a file already cached is
   * downloaded again. The optional onDownloadComplete is sent when autoplay is set and the
   * download has finished.
   */
  boolean enqueueDownload(String url, boolean overwrite, boolean autoplay,
                          PendingIntent onDownloadComplete);

  String getCacheDirectory();

  /**
   * Loads the cache file named by key, merges it into the current cache and deletes the file.
   */
  void requestLoad(String key);

  /**
   * Selects the cache file that holds the current cache, loading it if needed.
   */
  void setCurrentKey(String key);

  boolean download(String url);

  void cancelDownload(String url);

  /**
   * Deletes the cached file of the key. The outcome arrives as a DELETED or ERROR broadcast.
   */
  boolean deleteCached(String key);

  CacheItem getCacheItem(String key);

  boolean hasItem(String key);

  boolean hasFile(String key);

  String getFilePath(String key);

  String getFileFolder(String key);
}
