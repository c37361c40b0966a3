package com.Dalterex.Nashawati.mkiapp.music;

/**
 * What an AudioCacheMap knows about one cached URL. The map hands out copies, so changing an item
 * got from it does not change the map.
 */
public class CacheItem {
  /**
   * READY means nothing is going on: either the file is cached (see hasFile) or it never was.
   */
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public Status status = Status.READY;
  public int size;
  /**
   * Set once the download is complete. The file itself may since have been removed from disk.
   */
  public boolean hasFile;
  /**
   * The name of the file inside the map's directory, "" until a download is started.
   */
  public String fileName = "";

  /**
   * A new item: READY, without a file.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem copy = new CacheItem();
    copy.status = status;
    copy.size = size;
    copy.hasFile = hasFile;
    copy.fileName = fileName;
    return copy;
  }
}
