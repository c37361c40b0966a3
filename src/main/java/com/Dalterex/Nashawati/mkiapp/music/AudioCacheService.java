/*
 * Keeps a cache of downloaded audio files, indexed per key by an AudioCacheMap, and serves it to
 * bound clients through CacheController and to callers of onStartCommand through intent actions.
 * Downloading, saving and loading maps, and recording a download in another key's map are each
 * handed to a separate service by intent. Their results come back as local broadcasts to four
 * inner receivers, which update the current map, send this service's own broadcasts and release
 * the foreground notification. Maps are exchanged with the saver and loader by key through the
 * static registry, while currentKey, loadingKey, savingKey, queuedKey, pendingUrls and
 * foregroundCount track what is in flight. onCreate must run before any other call, because it
 * sets the broadcast manager and registers the receivers. When the last tracked download ends, and
 * on destroy, the current map is saved if a status changed after the start of the last completed
 * save.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Dalterex.Nashawati.mkiapp.music.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
    implements CacheController {
  /**
   * Registry of maps by key. It is static, so it outlives a service instance, and it is reachable
   * through the public getCacheMap and putCacheMap. It is created on the first put. A
   * ConcurrentHashMap cannot hold null values, which is why putCacheMap removes the entry for a
   * null map instead of storing it.
   */
  private static Map<String, AudioCacheMap> sCacheMaps;

  /**
   * Capacity given to every AudioCacheMap this class creates.
   */
  static int defaultCapacity() {
    return 1024;
  }

  /**
   * Set in onCreate. Every broadcast goes out through it and all four receivers listen on it, so
   * the traffic stays within this app's process.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Key of the map held in cacheMap. An empty value means no key has been chosen yet, and
   * setCurrentKey then adopts the map's entries under the first key it gets. Downloads carry this
   * key as AUDIO_CACHE_FILENAME so that their replies can be matched to this map.
   */
  private String currentKey = "";
  /**
   * Key whose plain load is running, and startLoader will not start a second load for it. It is
   * set to "" in onCreate, and by the loader receiver when that load ends, is cancelled or fails.
   */
  private String loadingKey;
  /**
   * Key whose save is running. startSaver drops further saves of that key while it runs, and the
   * saver receiver ignores replies for any other file name.
   */
  private String savingKey;
  /**
   * Key of a load to start once the running save ends. The saver receiver starts it on SAVED,
   * CANCELLED or ERROR and clears it, and startLoader also clears it when it starts that key
   * anyway.
   */
  private String queuedKey = "";
  private NotificationManager notificationManager;
  /**
   * Told of each status change, when set, after the local STATUS_CHANGE broadcast has gone out.
   */
  private CacheController.StatusListener externalListener;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Counts startForeground calls not yet matched by a finished, cancelled or failed download, or by
   * an enqueue that started none. The service leaves the foreground only when it drops to 0.
   */
  private int foregroundCount;
  /**
   * Wall-clock time of the last status change in the current map, or of the last completed load.
   * hasChangedSinceSave compares it against lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * Set to savingTime when a save succeeds, not to the time the save finished. Example: a save
   * starts at 1000, a status changes at 1500 and the save reports at 2000. lastSaveTime becomes
   * 1000, and since 1500 > 1000 the change still counts as unsaved.
   */
  private long lastSaveTime;
  /**
   * When the running save was started. A change made after it may be missing from that save.
   */
  private long savingTime;

  /**
   * URLs whose download was started here or reported as downloading, and has not yet finished,
   * been cancelled or failed. The set is created on the first add and set back to null once
   * emptied. enqueueDownload uses it to skip repeated requests, and the receivers use it to decide
   * whether an ending download releases a foreground count.
   */
  private Set<String> pendingUrls;
  /**
   * Built once and reused, so progress updates rewrite the same notification and keep its fixed
   * settings.
   */
  private NotificationCompat.Builder notificationBuilder;


  /**
   * Attached to every map this service uses. It turns each removal result into a DELETED broadcast
   * on success, or an ERROR broadcast naming the file on failure.
   */
  private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
    @Override
    public final void onRemoved(String key, String fileName, boolean result) {
      if (result) broadcastDeleted(key, fileName);
      else broadcastError(key, getString(R.string.unable_to_delete_file, fileName));
    }
  };
  /**
   * Map that all CacheController calls act on. It is replaced by selectCache and by merge loads,
   * and set to null in onDestroy, which is why each accessor checks it for null.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(
      AudioCacheService.defaultCapacity(), removalListener);
  /**
   * Stamps lastChangeTime first, so the next saveIfChanged sees the change, then broadcasts the
   * status name together with the key.
   */
  private StatusListener statusListener = new CacheController.StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.example.mkiapp.music.AudioCache.broadcast.STATUS_CHANGE");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.example.mkiapp.music.extra.STATUS", status.name());
      broadcastIntent.putExtra("com.example.mkiapp.music.extra.FILE", key);
      broadcastManager.sendBroadcast(broadcastIntent);
      if (externalListener != null) {
        externalListener.onStatusChanged(key, status);
      }
    }
  };


  /**
   * Each call raises the count. Calling startForeground again with the same id only replaces the
   * notification already shown.
   */
  private void startForegroundNotification(Notification notification) {
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Balances one startForegroundNotification. At 0 the map is saved and the notification removed.
   */
  private void stopForegroundNotification() {
    foregroundCount--;
    // Clamped at 0 so that surplus releases cannot carry over. From -1, two starts would give 1,
    // and the first release would then leave the foreground while the second download still runs.
    if (foregroundCount <= 0) {
      foregroundCount = 0;
      // The map is saved here, once the last tracked download is over, rather than after each
      // status change.
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Returns null for a null or empty key, before any map has been registered, or when no map is
   * registered under the key.
   */
  public static AudioCacheMap getCacheMap(String key) {
    if (key != null && key.length() > 0 && sCacheMaps != null) {
      return sCacheMaps.get(key);
    }
    return null;
  }

  /**
   * A null or empty key is ignored, and a null map removes the key's entry.
   */
  public static void putCacheMap(String key, AudioCacheMap cacheMap) {
    if (key != null && key.length() > 0) {
      if (sCacheMaps == null)
        sCacheMaps = new ConcurrentHashMap<>();
      if (sCacheMaps != null)
        if (cacheMap != null)
          sCacheMaps.put(key, cacheMap);
        else
          sCacheMaps.remove(key);
    }
  }


  /**
   * Persists a per-key flag in this service's private preferences. requestLoad reads the flag and
   * starts no merge load for a flagged key. apply writes the change in the background.
   */
  private static void markNotFound(Context context, String key) {
    if (key != null && key.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + key, true);
          editor.apply();
        }
      }
    }
  }


  /**
   * Ignores a null or empty key, a null map, and a key that is already saving, so a second save of
   * the same key while one runs is dropped rather than queued. The intent carries only the key, so
   * the map is registered under that key first. savingTime is taken before the start, so changes
   * made during the save still count as unsaved.
   */
  private void startSaver(String key, AudioCacheMap cacheMap) {
    if (key != null)
      if (key.length() > 0)
        if (cacheMap != null)
          if (!key.equals(savingKey)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(key, cacheMap);
            intent.putExtra("com.example.mkiapp.music.extra.FILENAME", key);
            savingKey = key;
            savingTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService uses startForegroundService from API 26 on, and
            // startService below that.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
          }
  }
  /**
   * With no map registered for the key, the current map (with copy set) or an empty one is
   * installed and registered, and a loader is started. Its LOADED broadcast later calls back here
   * with copy set. With an existing map, the listeners are reattached. With copy set, the current
   * map's entries are merged into that map so nothing gathered before the switch is lost.
   */
  private void selectCache(String key, boolean copy) {
    AudioCacheMap cacheMap = getCacheMap(key);
    if (cacheMap == null) {
      // Without copy, a fresh empty map replaces cacheMap. setCurrentKey has already registered
      // the old map under its own key before getting here.
      if (!copy || this.cacheMap == null)
        this.cacheMap = new AudioCacheMap(defaultCapacity(), removalListener);
      this.cacheMap.statusListener = statusListener;
      putCacheMap(key, this.cacheMap);
      // The map is registered before the load starts, so lookups by this key find a map at once
      // while the load runs.
      startLoader(key);
    } else {
      cacheMap.removalListener = removalListener;
      cacheMap.statusListener = statusListener;
      // Skipped when the registered map is already the current one, so a map is never merged into
      // itself.
      if (copy && this.cacheMap != null)
        if (cacheMap != this.cacheMap)
          cacheMap.merge(this.cacheMap);
      this.cacheMap = cacheMap;
    }
    currentKey = key;
  }

  /**
   * Saves the current map under currentKey only when hasChangedSinceSave is true. With no current
   * key, startSaver ignores the call.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      startSaver(currentKey, cacheMap);
    }
  }

  private void broadcastAlreadyInCache(String sourceURI, String outFileName) {
    Intent broadcastStatus = new Intent();
    broadcastStatus.setAction("com.example.mkiapp.music.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastStatus.putExtra("com.example.mkiapp.music.extra.FROM_URI", sourceURI);
    broadcastStatus.putExtra("com.example.mkiapp.music.extra.TO_PATH", outFileName);
    broadcastManager.sendBroadcast(broadcastStatus);
  }
  /**
   * True only when the last status change or load came after the start of the last successful
   * save. Both times start at 0, so this is false until the first change.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }
  /**
   * The channel id matches the channel that onCreate creates on API 26 and above. Ongoing keeps
   * the notification from being swiped away, and only-alert-once keeps progress updates silent
   * after the first alert.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null)
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
          "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    return notificationBuilder;
  }
  /**
   * Saves the current map under the given key, which for SAVE_CACHE may differ from currentKey.
   * The map is then registered under that key as well.
   */
  private void saveCacheKey(String key) {
    startSaver(key, cacheMap);
  }

  /**
   * Created lazily. Because it is a set, adding the same URL twice keeps one entry.
   */
  private void addPending(String url) {
    if (pendingUrls == null)
      pendingUrls = new ArraySet<>();
    pendingUrls.add(url);
  }
  /**
   * Ignores a null or empty key, and the key that is already loading. Clearing a matching
   * queuedKey keeps the saver receiver from loading the same key a second time when the save ends.
   */
  final void startLoader(String key) {
    if (key != null)
      if (key.length() > 0)
        if (!key.equals(loadingKey)) {
          Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
          intent.putExtra("com.example.mkiapp.music.extra.FILENAME", key);
          loadingKey = key;
          startService(intent);
          if (key.equals(queuedKey))
            queuedKey = "";
        }
  }

  /**
   * These setters, and the getters further down, do nothing or return an empty value when cacheMap
   * is null after onDestroy.
   */
  @Override
  public final void setItemSize(String key, int size) {
    if (cacheMap != null)
      cacheMap.setSize(key, size);
  }
  @Override
  public final void setItemSizeStatus(String key, int size, Status status) {
    if (cacheMap != null)
      cacheMap.setSizeAndStatus(key, size, status);
  }
  @Override
  public final void setItemStatus(String key, Status status) {
    if (cacheMap != null)
      cacheMap.setStatus(key, status);
  }
  /**
   * Also sent by the updater receiver for downloads recorded in another key's map.
   */
  final void broadcastDownloaded(String fromURI, String outFile) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.mkiapp.music.AudioCache.broadcast.DOWNLOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.mkiapp.music.extra.FROM_URI", fromURI);
    broadcastIntent.putExtra("com.example.mkiapp.music.extra.TO_PATH", outFile);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  @Override
  public final void setItemFlag(String key, boolean flag) {
    if (cacheMap != null)
      cacheMap.setHasFile(key, flag);
  }
  /**
   * Returns true when the URL is already pending, is already cached with its file on disk, or a
   * download was started. Returns false with no map, a null or empty URL, or no connectivity. The
   * foreground count is raised before any check and balanced on every path that starts no
   * download. A started download keeps its count until the downloader or updater reports that it
   * has ended.
   */
  @Override
  public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay,
                                 PendingIntent onDownloadComplete) {
    // A repeated request for a pending URL returns before the count is raised, so one download is
    // never counted twice.
    if (isPending(url))
      return true;
    startForegroundNotification(getNotificationBuilder().setContentText("").build());
    if (cacheMap != null)
      if (url != null)
        if (url.length() > 0) {
          // Only a map entry whose file still exists skips the download. If the map records a file
          // that is missing, the URL is downloaded again.
          if (!overwrite && cacheMap.hasFile(url)) {
            String outFile = cacheMap.getFilePath(url);
            File file = new File(outFile);
            if (file.exists()) {
              cacheMap.setStatus(url, Status.READY);
              broadcastAlreadyInCache(url, outFile);
              stopForegroundNotification();
              return true;
            }
          }
          if (ConnectivityCheck.isAvailable()) {
            cacheMap.setStatus(url, Status.QUEUED);
            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();
            // The generated name is stored first, so that getFilePath returns the target path
            // passed below as TO_PATH.
            String downloadFileName = cacheMap.createFileName(url);
            cacheMap.setFileName(url, downloadFileName);
            Intent downloaderService = new Intent(AudioCacheService.this, FileDownloader.class);
            downloaderService.putExtra("com.example.mkiapp.music.extra.FROM_URI", url);
            downloaderService.putExtra("com.example.mkiapp.music.extra.TO_PATH", cacheMap.getFilePath(url));
            downloaderService.putExtra("com.example.mkiapp.music.extra.ACCEPT_HEADER", "audio/*");
            downloaderService.putExtra("com.example.mkiapp.music.extra.AUTOPLAY", autoplay);
            // The current key travels with the download and comes back in every reply. This lets
            // the receiver tell results for this map apart from results for another key.
            downloaderService.putExtra("com.example.mkiapp.music.extra.AUDIO_CACHE_FILENAME", currentKey);
            downloaderService.putExtra("com.example.mkiapp.music.extra.TIMESTAMP", System.currentTimeMillis());
            if (onDownloadComplete != null)
              downloaderService.putExtra("com.example.mkiapp.music.extra.AUTOPLAY_INTENT", onDownloadComplete);
            downloaderService.putExtra("com.example.mkiapp.music.extra.OVERWRITE", false);
            // MIME types the downloader is told to reject for this download.
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            downloaderService.putStringArrayListExtra("com.example.mkiapp.music.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptable);
            startService(downloaderService);
            // The URL is marked pending only after the start, and that mark is what lets this
            // method skip later requests for the same URL.
            addPending(url);
            return true;
          }
        }
    // Reached with no map, an empty URL or no connectivity, and gives back the count raised above.
    stopForegroundNotification();
    return false;
  }
  @Override
  public final String getCacheDirectory() {
    if (cacheMap != null)
      return cacheMap.getDirectory();
    return "";
  }

  final void broadcastDeleted(String fromURI, String outFile) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.mkiapp.music.AudioCache.broadcast.DELETED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.mkiapp.music.extra.FROM_URI", fromURI);
    broadcastIntent.putExtra("com.example.mkiapp.music.extra.TO_PATH", outFile);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Used where no file name or message is known: saver and loader failures, and download errors
   * that carry no message.
   */
  final void broadcastErrorNoFile() {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.mkiapp.music.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.mkiapp.music.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  /**
   * The key must not be null. An empty key, a key flagged not found, and the current key start
   * nothing. Otherwise a loader reads that key's saved map with MERGE_AND_DELETE set, and its
   * LOADED reply folds the entries into the current map and deletes the file. loadingKey is not
   * set here, so such a request neither blocks nor counts as a plain load.
   */
  @Override
  public final void requestLoad(String key) {
    if (key.length() > 0) {
      boolean markedNotFound = false;
      if (key.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null)
          markedNotFound = prefs.getBoolean("notfound_" + key, false);
      }
      if (!markedNotFound && !key.equals(currentKey)) {
        Intent merge = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        merge.putExtra("com.example.mkiapp.music.extra.FILENAME", key);
        merge.putExtra("com.example.mkiapp.music.extra.MERGE_AND_DELETE", true);
        startService(merge);
        return;
      }
    }
  }
  final void broadcastError(String fromURI, String message) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.mkiapp.music.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.mkiapp.music.extra.ERROR_MESSAGE", message);
    broadcastIntent.putExtra("com.example.mkiapp.music.extra.FILE", fromURI);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The key must not be null, and an empty key is ignored. With no current key yet, the current
   * map is kept and registered under the new key, so entries gathered before any key was set
   * survive. Otherwise the old map is registered and saved under the old key before selectCache
   * replaces cacheMap. That order matters, because saveCacheKey saves whatever cacheMap holds.
   * Example: switching from "a" to "b" saves the map as "a", then installs the registered "b" map,
   * or an empty one while "b" loads.
   */
  @Override
  public final void setCurrentKey(String key) {
    if (key.length() > 0) {
      if (cacheMap != null) {
        if (key.equals(currentKey))
          return;
        else if (currentKey == null || currentKey.length() <= 0) {
          selectCache(key, true);
          return;
        }
        putCacheMap(currentKey, cacheMap);
        saveCacheKey(currentKey);
      }
      selectCache(key, false);
    }
  }

  /**
   * False for a null URL, or when nothing is pending.
   */
  final boolean isPending(String url) {
    return pendingUrls != null && url != null && pendingUrls.contains(url);
  }

  @Override
  public final boolean download(String url) {
    return enqueueDownload(url, false, false, null);
  }

  /**
   * Only a queued or downloading URL gets a cancel request. Its status and the pending set change
   * later, when the downloader's CANCELLED reply arrives.
   */
  @Override
  public final void cancelDownload(String url) {
    if (cacheMap != null)
      if (url != null)
        if (url.length() > 0) {
          Status status = cacheMap.getStatus(url);
          if (status == Status.QUEUED || status == Status.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.example.mkiapp.music.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.example.mkiapp.music.extra.FROM_URI", url);
            cancelIntent.putExtra("com.example.mkiapp.music.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.example.mkiapp.music.extra.AUDIO_CACHE_FILENAME", currentKey);
            startService(cancelIntent);
          }
        }
  }

  /**
   * Returns true once the map records a file for the key and connectivity is available, even
   * before the deletion has finished; the outcome arrives as a DELETED or ERROR broadcast. An
   * empty path returns true with no change, and a file that is already gone only clears the map's
   * flag. Returns false otherwise.
   */
  @Override
  public final boolean deleteCached(String key) {
    if (cacheMap != null) {
      if (key != null) {
        if (key.length() > 0) {
          if (ConnectivityCheck.isAvailable()) {
            if (cacheMap.hasFile(key)) {
              final String filePath = cacheMap.getFilePath(key);
              if (filePath != null)
                if (filePath.length() > 0) {
                  File file = new File(filePath);
                  // FileDeleteTask performs the deletion. On success the callback clears the flag
                  // and resets the status to READY, as the branch for a missing file does.
                  if (file.exists())
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                      @Override
                      public final void onDeleted(boolean result) {
                        if (result) {
                          cacheMap.setHasFile(key, false);
                          cacheMap.setStatus(key, Status.READY);
                          broadcastDeleted(key, filePath);
                        } else {
                          broadcastError(key, getString(R.string.unable_to_delete_file,
                              filePath));
                        }
                      }
                    }).execute(filePath);
                  else {
                    cacheMap.setHasFile(key, false);
                    cacheMap.setStatus(key, Status.READY);
                  }
                }
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  @Override
  public final CacheItem getCacheItem(String key) {
    // Falls back to CacheItem.empty() when there is no map.
    if (cacheMap != null)
      return cacheMap.getItem(key);
    return CacheItem.empty();
  }
  @Override
  public final boolean hasItem(String key) {
    if (cacheMap != null)
      return cacheMap.hasItem(key);
    return false;
  }
  @Override
  public final boolean hasFile(String key) {
    if (cacheMap != null)
      return cacheMap.hasFile(key);
    return false;
  }
  @Override
  public final String getFilePath(String key) {
    if (cacheMap != null)
      return cacheMap.getFilePath(key);
    return "";
  }
  @Override
  public final String getFileFolder(String key) {
    if (cacheMap != null)
      return cacheMap.getFileFolder(key);
    return "";
  }
  /**
   * Sent when a merge load, or a load of the current key, finishes.
   */
  final void broadcastLoaded(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.mkiapp.music.AudioCache.broadcast.LOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.mkiapp.music.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  /**
   * Sent for a cancelled save or a cancelled plain load, with that file name.
   */
  final void broadcastCancelled(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.mkiapp.music.AudioCache.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.mkiapp.music.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  /**
   * Each bind gets a new binder that wraps this service.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new AudioCacheServiceSelector<>(AudioCacheService.this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26 on. This channel uses the "audio_cache" id that
    // getNotificationBuilder asks for, at low importance, with no badge, lights or vibration, and
    // hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String audioChannelName = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel("audio_cache",
          audioChannelName, importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces a missing map or the shared EMPTY map, so the listener below is never attached to
    // EMPTY.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(defaultCapacity(), removalListener);
    }
    cacheMap.statusListener = statusListener;
    // Each receiver is registered at most once per instance, guarded by its field. onDestroy
    // unregisters it and nulls the field.
    if (downloaderReceiver == null) {
      IntentFilter receiverFilter =
          new IntentFilter("com.example.mkiapp.music.FileDownloader.broadcast.DOWNLOADED");
      receiverFilter.addAction("com.example.mkiapp.music.FileDownloader.broadcast.DOWNLOADING");
      receiverFilter.addAction("com.example.mkiapp.music.FileDownloader.broadcast.PROGRESS");
      receiverFilter.addAction("com.example.mkiapp.music.FileDownloader.broadcast.CANCELLED");
      receiverFilter.addAction("com.example.mkiapp.music.FileDownloader.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter receiverFilter =
          new IntentFilter("com.example.mkiapp.music.AudioCacheSaver.broadcast.SAVED");
      receiverFilter.addAction("com.example.mkiapp.music.AudioCacheSaver.broadcast.CANCELLED");
      receiverFilter.addAction("com.example.mkiapp.music.AudioCacheSaver.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, receiverFilter);
        // Resetting the key here means no save is treated as running when the service starts.
        savingKey = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter receiverFilter =
          new IntentFilter("com.example.mkiapp.music.AudioCacheLoader.broadcast.LOADED");
      receiverFilter.addAction("com.example.mkiapp.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      receiverFilter.addAction("com.example.mkiapp.music.AudioCacheLoader.broadcast.CANCELLED");
      receiverFilter.addAction("com.example.mkiapp.music.AudioCacheLoader.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
        // Likewise, no load is treated as running at start, so the first startLoader call for any
        // key goes through.
        loadingKey = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter receiverFilter =
          new IntentFilter("com.example.mkiapp.music.AudioCacheUpdater.broadcast.SAVED");
      receiverFilter.addAction("com.example.mkiapp.music.AudioCacheUpdater.broadcast.CANCELLED");
      receiverFilter.addAction("com.example.mkiapp.music.AudioCacheUpdater.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
      }
    }
  }

  /**
   * The receivers are unregistered first, so no late reply touches state while the service is torn
   * down. The final save starts before the listeners are detached. A registered map outlives this
   * instance, and detaching stops it from calling back into a destroyed service.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingKey = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingKey = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.removalListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * The intent and its action must not be null. START and SET_ITEM do nothing beyond starting the
   * service, and unknown actions are ignored. START_NOT_STICKY means the system does not recreate
   * the service after killing it unless new start requests are pending.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // The else-if chain hangs off this if, so nothing runs for START. Further down, SET_ITEM is
    // excluded, and the DELETE branch's else binds to the DOWNLOAD if.
    if (!action.equals("com.example.mkiapp.music.AudioCache.action.START"))
      if (action.equals("com.example.mkiapp.music.AudioCache.action.SAVE_CACHE")) {
        String key = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
        // A missing file name falls back to currentKey. If both are empty, startSaver ignores the
        // call.
        if (key == null || key.length() == 0) {
          if (currentKey != null && currentKey.length() > 0) {
            key = currentKey;
          }
        }
        // With ONLY_IF_CHANGED set, the save happens only when hasChangedSinceSave is true.
        boolean saveIfChanged = intent.getBooleanExtra("com.example.mkiapp.music.extra.ONLY_IF_CHANGED",
            false);
        if (!saveIfChanged || hasChangedSinceSave()) {
          saveCacheKey(key);
        }
      } else if (action.equals("com.example.mkiapp.music.AudioCache.action.LOAD_CACHE")) {
        String key = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
        if ((key == null || key.length() == 0) &&
            currentKey != null && currentKey.length() > 0)
          key = currentKey;
        startLoader(key);
      } else if (!action.equals("com.example.mkiapp.music.AudioCache.action.SET_ITEM"))
        if (action.equals("com.example.mkiapp.music.AudioCache.action.DOWNLOAD")) {
          String key = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra("com.example.mkiapp.music.extra.OVERWRITE",
              false);
          boolean autoplay = intent.getBooleanExtra("com.example.mkiapp.music.extra.AUTOPLAY", false);
          PendingIntent onDownloadComplete = intent.getParcelableExtra(
              "com.example.mkiapp.music.extra.AUTOPLAY_INTENT");
          enqueueDownload(key, overwrite, autoplay, onDownloadComplete);
        } else if (action.equals("com.example.mkiapp.music.AudioCache.action.DELETE")) {
          String key = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
          deleteCached(key);
        }
    return START_NOT_STICKY;
  }
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }
  /**
   * Returning true asks the system to call onRebind when clients bind again after all of them have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }
  /**
   * Handles the downloader's replies. A URL is applied to the current map when the reply's key is
   * currentKey or the map already holds that URL. Otherwise only a DOWNLOADED reply is acted on,
   * through AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.example.mkiapp.music.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrent = false;
      boolean releaseForeground = false;
      // A null file name never counts as current.
      if (filename != null) if (filename.equals(currentKey)) isCurrent = true;
      // Marks the URL pending and relays the event as this service's own DOWNLOADING broadcast.
      if ("com.example.mkiapp.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String sourceUri = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
        if (sourceUri != null)
          if (sourceUri.length() > 0)
            if (isCurrent || cacheMap.hasItem(sourceUri)) {
              String outFileName = intent.getStringExtra("com.example.mkiapp.music.extra.TO_PATH");
              cacheMap.setStatus(sourceUri, Status.DOWNLOADING);
              addPending(sourceUri);
              Intent broadcastStatus = new Intent();
              broadcastStatus.setAction("com.example.mkiapp.music.AudioCache.broadcast.DOWNLOADING");
              broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastStatus.putExtra("com.example.mkiapp.music.extra.FROM_URI", sourceUri);
              broadcastStatus.putExtra("com.example.mkiapp.music.extra.TO_PATH", outFileName);
              broadcastManager.sendBroadcast(broadcastStatus);
            }
      }
      if ("com.example.mkiapp.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String sourceUri = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
        if (sourceUri != null && sourceUri.length() > 0) {
          if (isCurrent || cacheMap.hasItem(sourceUri)) {
            String outFileName = intent.getStringExtra("com.example.mkiapp.music.extra.TO_PATH");
            cacheMap.setHasFile(sourceUri, true);
            cacheMap.setStatus(sourceUri, Status.DOWNLOADED);
            // Autoplay fires only when the downloader echoes both the flag and the pending intent.
            // A cancelled pending intent is ignored.
            if (intent.getBooleanExtra("com.example.mkiapp.music.extra.AUTOPLAY", false)) {
              PendingIntent autoplay = intent.getParcelableExtra("com.example.mkiapp.music.extra.AUTOPLAY_INTENT");
              if (autoplay != null)
                try {
                  autoplay.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
            // Checked before the URL leaves the pending set below, because isPending would be
            // false afterwards.
            if (isCurrent || isPending(sourceUri))
              releaseForeground = true;
            if (pendingUrls != null) {
              pendingUrls.remove(sourceUri);
              if (pendingUrls.isEmpty())
                pendingUrls = null;
            }
            // These go out regardless:
            broadcastDownloaded(sourceUri, outFileName);
            // The same release that stopForegroundNotification performs.
            if (releaseForeground) {
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // For a download under another key, AudioCacheUpdater gets the original extras plus that
          // key, the URL and the path, so that key's map records the file. This runs even when the
          // current map has already applied the result above. The updater's reply is handled by
          // AudioCacheUpdaterReceiver.
          if (!isCurrent) {
            String outFileName = intent.getStringExtra("com.example.mkiapp.music.extra.TO_PATH");
            if (filename != null)
              if (filename.length() > 0)
                if (sourceUri != null)
                  if (sourceUri.length() > 0)
                    if (outFileName != null)
                      if (outFileName.length() > 0) {
                        Intent updater = new Intent("com.example.mkiapp.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                          updater.putExtras(intent.getExtras());
                        updater.putExtra("com.example.mkiapp.music.extra.AUDIO_CACHE_FILENAME", filename);
                        updater.putExtra("com.example.mkiapp.music.extra.KEY", sourceUri);
                        updater.putExtra("com.example.mkiapp.music.extra.PATH", outFileName);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                      }
          }
        }
      } else if ("com.example.mkiapp.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String sourceURI = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
        if (sourceURI != null)
          if (sourceURI.length() > 0)
            if (isCurrent || cacheMap.hasItem(sourceURI)) {
              long progress = intent.getLongExtra("com.example.mkiapp.music.extra.PROGRESS_BYTES", 0);
              long total = intent.getLongExtra("com.example.mkiapp.music.extra.TOTAL_BYTES", 0);
              String outFileName = intent.getStringExtra("com.example.mkiapp.music.extra.TO_PATH");
              // The notification shows the last path segment, so "/a/b/song.mp3" gives "song.mp3".
              // A backslash is tried when there is no slash, and a name with neither is shown
              // whole.
              String text = "";
              if (outFileName != null) {
                int i;
                i = outFileName.lastIndexOf('/');
                if (i < 0)
                  i = outFileName.lastIndexOf('\\');
                if (i < 0)
                  text = outFileName;
                else
                  text = outFileName.substring(i + 1);
              }
              Notification notification = getNotificationBuilder()
                  .setContentText(text)
                  .setProgress((int) total, (int) progress, false)
                  .build();
              // Notifying with the foreground id replaces the foreground notification in place.
              notificationManager.notify(R.id.audio_download_notification, notification);
            }
      } else if ("com.example.mkiapp.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String sourceURI = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
        if (sourceURI != null)
          if (sourceURI.length() > 0)
            if (isCurrent || cacheMap.hasItem(sourceURI)) {
              // Sets CANCELLED, but releases the count only for the current key or a pending URL.
              cacheMap.setStatus(sourceURI, Status.CANCELLED);
              if (isCurrent || isPending(sourceURI)) {
                if (pendingUrls != null) {
                  pendingUrls.remove(sourceURI);
                  if (pendingUrls.isEmpty())
                    pendingUrls = null;
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                  foregroundCount = 0;
                  saveIfChanged();
                  stopForeground(true);
                }
              }
            }
      } else if ("com.example.mkiapp.music.FileDownloader.broadcast.ERROR".equals(action)) {
        String sourceURI = intent.getStringExtra("com.example.mkiapp.music.extra.FROM_URI");
        if (sourceURI != null)
          if (sourceURI.length() > 0)
            if (isCurrent || cacheMap.hasItem(sourceURI)) {
              // A message from the downloader is passed on with the URL. Without one, the generic
              // ERROR broadcast goes out.
              cacheMap.setStatus(sourceURI, Status.ERROR);
              String message = intent.getStringExtra("com.example.mkiapp.music.extra.ERROR_MESSAGE");
              if (message != null && message.length() > 0) {
                Intent broadcastErrorIntent = new Intent();
                broadcastErrorIntent.setAction("com.example.mkiapp.music.AudioCache.broadcast.ERROR");
                broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastErrorIntent.putExtra("com.example.mkiapp.music.extra.ERROR_MESSAGE", message);
                broadcastErrorIntent.putExtra("com.example.mkiapp.music.extra.FILE", sourceURI);
                broadcastManager.sendBroadcast(broadcastErrorIntent);
              } else broadcastErrorNoFile();
              if (isCurrent || isPending(sourceURI)) {
                if (pendingUrls != null) {
                  pendingUrls.remove(sourceURI);
                  if (pendingUrls.isEmpty())
                    pendingUrls = null;
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                  foregroundCount = 0;
                  saveIfChanged();
                  stopForeground(true);
                }
              }
            }
      }
    }
  }

  /**
   * Handles the updater's replies for downloads recorded in another key's map. SAVED always relays
   * DOWNLOADED and fires any autoplay intent. Each of the three actions releases a foreground
   * count only when the URL is pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.mkiapp.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.example.mkiapp.music.extra.KEY");
        if (key != null)
          if (key.length() > 0) {
            String filePath = intent.getStringExtra("com.example.mkiapp.music.extra.PATH");
            if (intent.getBooleanExtra("com.example.mkiapp.music.extra.AUTOPLAY", false)) {
              PendingIntent autoplay = intent.getParcelableExtra("com.example.mkiapp.music.extra.AUTOPLAY_INTENT");
              if (autoplay != null)
                try {
                  autoplay.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
            if (!isPending(key)) {
              broadcastDownloaded(key, filePath);
            } else {
              if (pendingUrls != null) {
                pendingUrls.remove(key);
                if (pendingUrls.isEmpty())
                  pendingUrls = null;
              }
              broadcastDownloaded(key, filePath);
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
      } else if ("com.example.mkiapp.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.example.mkiapp.music.extra.KEY");
        if (key != null)
          if (key.length() > 0)
            if (isPending(key)) {
              if (pendingUrls != null) {
                pendingUrls.remove(key);
                if (pendingUrls.isEmpty())
                  pendingUrls = null;
              }
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
      } else if ("com.example.mkiapp.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.example.mkiapp.music.extra.KEY");
        if (key != null)
          if (key.length() > 0)
            if (isPending(key)) {
              if (pendingUrls != null) {
                pendingUrls.remove(key);
                if (pendingUrls.isEmpty())
                  pendingUrls = null;
              }
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
      }
    }
  }

  /**
   * Acts only on replies for savingKey. Each of the three outcomes clears savingKey and starts a
   * load queued behind the save. Only SAVED moves lastSaveTime, so after a cancelled or failed
   * save the map still counts as changed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.mkiapp.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
        if (filename != null && filename.equals(savingKey)) {
          // Marks the map as saved as of the save's start, so saveIfChanged skips it until a status
          // change made after that.
          lastSaveTime = savingTime;
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.mkiapp.music.AudioCache.broadcast.SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.example.mkiapp.music.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          savingKey = ""; // No longer saving
          if (queuedKey != null && queuedKey.length() > 0) {
            startLoader(queuedKey);
            queuedKey = "";
          }
        }
      } else if ("com.example.mkiapp.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
        if (filename != null && filename.equals(savingKey)) {
          broadcastCancelled(filename);
          savingKey = ""; // No longer saving
          if (queuedKey != null && queuedKey.length() > 0) {
            startLoader(queuedKey);
            queuedKey = "";
          }
        }
      } else if ("com.example.mkiapp.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
        if (filename != null && filename.equals(savingKey)) {
          broadcastErrorNoFile();
          savingKey = ""; // No longer saving
          if (queuedKey != null && queuedKey.length() > 0) {
            startLoader(queuedKey);
            queuedKey = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader replies, both for merge requests from requestLoad and for plain loads started
   * by startLoader.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.mkiapp.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
        boolean loaded = false;
        // The else below binds to the innermost if, so the plain-load branches run only for a
        // non-empty file name without MERGE_AND_DELETE.
        if (filename != null) if (filename.length() > 0) if (intent.getBooleanExtra(
            "com.example.mkiapp.music.extra.MERGE_AND_DELETE", false)) {
          // For a merge reply about a key other than the current one, the loaded map absorbs the
          // current map's entries and becomes the current map under currentKey. The saved file is
          // then deleted, the key is flagged not found so requestLoad will not ask for it again,
          // and its registry entry is removed.
          if (filename != null)
            if (filename.length() > 0)
              if (!filename.equals(currentKey)) {
                AudioCacheMap merge = getCacheMap(filename);
                if (merge != null) {
                  loaded = true;
                  if (merge != null) {
                    merge.removalListener = removalListener;
                    merge.statusListener = statusListener;
                    if (merge != cacheMap)
                      if (cacheMap != null)
                        merge.merge(cacheMap);
                    cacheMap = merge;
                    putCacheMap(currentKey, cacheMap);
                  }
                  // getFileStreamPath resolves the name inside the app's private files directory.
                  // The result of the deletion is not used.
                  File file = getFileStreamPath(filename);
                  final String filePath = file.getAbsolutePath();
                  if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                      @Override
                      public final void onDeleted(boolean result) {
                      }
                    }).execute(filePath);
                  }
                  markNotFound(AudioCacheService.this, filename);
                  if (filename != null)
                    if (filename.length() > 0)
                      if (sCacheMaps != null)
                        sCacheMaps.remove(filename);
                }
              }
        } else if (filename.equals(currentKey)) {
          // For a load of the current key, selectCache with copy set merges the entries gathered
          // while loading into the loaded map.
          selectCache(filename, true);
          if (filename.equals(queuedKey))
            queuedKey = "";
          loaded = true;
          loadingKey = "";
        } else if (filename.equals(loadingKey)) {
          // A plain load of another file has registered its map and is over.
          loadingKey = "";
        }
        // Stamping the change time makes the next saveIfChanged write the merged or loaded map.
        if (loaded) {
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(filename);
        }
      } else if ("com.example.mkiapp.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
        // Only a cancellation of the running plain load is relayed and clears loadingKey.
        if (filename != null && filename.equals(loadingKey)) {
          broadcastCancelled(filename);
          loadingKey = "";
        }
      } else if ("com.example.mkiapp.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
        // For a merge request, a missing file only sets the not-found flag, so requestLoad stops
        // asking for it. For a plain load of loadingKey, an ERROR goes out instead. After a plain
        // load of currentKey finds nothing, the empty map that selectCache installed stays
        // current.
        if (intent.getBooleanExtra("com.example.mkiapp.music.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingKey)) {
            broadcastErrorNoFile();
            loadingKey = "";
          }
        }
      } else if ("com.example.mkiapp.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.example.mkiapp.music.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
            "com.example.mkiapp.music.extra.MERGE_AND_DELETE", false);
        // Errors from merge requests are dropped. A plain load's error clears loadingKey, so the
        // key can be loaded again.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingKey)) {
            broadcastErrorNoFile();
            loadingKey = "";
          }
        }
      }
    }
  }

}
