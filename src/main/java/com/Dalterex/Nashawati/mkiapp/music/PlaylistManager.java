package com.Dalterex.Nashawati.mkiapp.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on a worker thread. Each step's status is kept
 * in shared preferences so the static is* helpers can query it, and each outcome is sent as a
 * local broadcast.
 */
public class PlaylistManager extends IntentService {

  static final String _PACKAGE = "com.example.app.mkiapp.music.Audioplayer_1599415749_d489223a5a";

  public static String getActionPrefix() {
    return _PACKAGE + ".PlaylistManager.";
  }

  /**
   * The name of the shared preferences file holding the saved status.
   */
  private static final String PREFERENCES_NAME = _PACKAGE + ".PlaylistManager";



  /**
   * Actions share the prefix from getActionPrefix(), so ACTION_LOAD is that prefix plus
   * "action.LOAD".
   */
  private static final String _ACTION = PlaylistManager.getActionPrefix() + "action.";

  /**
   * Handles a LOAD action.
   */
  static final String ACTION_LOAD = _ACTION + "LOAD";
  /**
   * A max age of 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent
   * uses a 24-hour default.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD,
      null, context, PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // no expiry
    return intent;
  }

  /**
   *  Handles an EXPAND action.
   */
  static final String ACTION_EXPAND = _ACTION + "EXPAND";

  /**
   * Handles a SAVE action.
   */
  static final String ACTION_SAVE = _ACTION + "SAVE";

  /**
   * Handles a CANCEL action.
   */
  static final String ACTION_CANCEL = _ACTION + "CANCEL";



  /**
   * Extra keys use this literal prefix rather than _PACKAGE, so senders must use these constants
   * instead of rebuilding the key.
   */
  private static final String _EXTRA = "com.example.app.mkiapp.music"
          + ".PlaylistManager.extra.";

  /**
   * The name of the playlist to load, expand or save.
   */
  static final String EXTRA_FILENAME = _EXTRA + "FILENAME";

  /**
   * The resource ID of the array containing the track file names.
   */
  static final String EXTRA_FILES_RES_ID = _EXTRA + "FILES_RES_ID";

  /**
   * The resource ID of the array containing the track titles.
   */
  static final String EXTRA_TITLES_RES_ID = _EXTRA + "TITLES_RES_ID";

  /**
   * The resource ID of the array containing the track descriptions.
   */
  static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA + "DESCRIPTIONS_RES_ID";

  /**
   * The resource ID of the array specifying the track types.
   */
  static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA + "TRACK_TYPES_RES_ID";

  /**
   * Maximum age of the stored playlist file.
   */
  static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA + "MAX_AGE_MILLISECS";

  /**
   * Save the playlist after expanding it, if <code>true</code>.
   */
  static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA + "SAVE_AFTER_EXPANDING";



  private static final String _BROADCAST = _PACKAGE
    + ".PlaylistManager.broadcast.";
  static final String BROADCAST_PLAYLIST_LOADED = _BROADCAST + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = _BROADCAST
  + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = _BROADCAST + "PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = _BROADCAST
  + "PLAYLIST_EXPANDED";
  static final String BROADCAST_ERROR = _BROADCAST + "ERROR";

  /**
   * The playlist ID, if available.
   */
  static final String EXTRA_PLAYLIST_ID = _EXTRA + "PLAYLIST_ID";

  /**
   * The status of the playlist manager, according to an enumerable.
   */
  static final String EXTRA_STATUS = _EXTRA + "STATUS";



  /**
   * The current playlist.
   */
  private static Playlist currentPlaylist;

  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;

  private volatile Playlist.PlaylistExpander expander;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile boolean cancelled;

  private LocalBroadcastManager localBroadcaster;

  public PlaylistManager() {
    super("Audioplayer_1599415749_d489223a5a_PlaylistManager");
  }

  /**
   * Loads a playlist from the given file. The age of the file is only
   * checked if a max age is defined; if it is exceeded, the status becomes
   * STALE and no playlist is returned.
   * 
   * @param fileName
   *          The name of the playlist file to load.
   * @param maxAgeMilliseconds
   *          The maximum age in milliseconds of the playlist file, if any.
   *          If not greater than zero, then no checking of the age is done.
   * @return The loaded playlist, or <code>null</code> if the file is stale,
   *         not found or another error occurs.
   */
  private Playlist loadPlaylist(String fileName,
          long maxAgeMilliseconds) {
    Playlist playlist = null;
    // The loader is kept in a field so that a CANCEL handled in onStartCommand can mark it
    // cancelled while it reads.
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // The time is taken before the read, so reading time does not count toward the file's age.
        long now = System.currentTimeMillis();
        playlistFile.read(this, fileName);
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          long age = now - playlistFile.timestamp;
          // A negative age (timestamp in the future) also counts as stale. With a max age of
          // 86400000 and a file 90000000 ms old, the status becomes STALE and null is returned.
          if (maxAgeMilliseconds > 0l
                  && (age < 0 || age > maxAgeMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the loaded broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must stay before the IOException catch, because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException if the
   * stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      result = PlaylistStatus.valueOf(sharedPreferences.getString(
              "STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * This is static, so the playlist is shared by all service instances and outlives any single one
   * within the process.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Returns <code>true</code> if the playlist manager is currently expanding.
   * 
   * @param contextWrapper
   *          The context used to saved state.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns <code>true</code> if the playlist manager is currently loading
   * or expanding.
   * 
   * @param contextWrapper
   *          The context used to saved state.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus savedStatus = getSavedStatus(contextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving.
    return savedStatus == PlaylistStatus.LOADING
    || savedStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns <code>true</code> if the playlist manager is currently saving
   * or expanding.
   * 
   * @param context
   *          The context used to saved state.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus savedStatus = getSavedStatus(context);
    return savedStatus == PlaylistStatus.SAVING
    || savedStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone, so a write in progress is not interrupted. Only
    // pending or running loads are marked cancelled.
    if (status != PlaylistStatus.SAVING && playlistFile != null
            && (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Performs the action specified in the intent. Will only do something if
   * the intent specifies an action known by the service. The action can load,
   * expand or save the playlist. In any case, upon completion or error, the
   * status is saved in the status file and broadcast by intent.
   * 
   * @param intent The intent that defines the action.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, the default is 86400000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                86400000l); // 24 hours
        Playlist pl;
        // A null or empty file name fails at once with ERROR_LOADING, and nothing is read.
        if (fileName != null && !"".equals(fileName)) {
          pl = loadPlaylist(fileName, maxAge);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // This is checked after loading, so a cancel that arrives during the read is reported as
        // CANCELLED_LOADING even if a playlist was returned.
        if (cancelled
                || (playlistFile != null && playlistFile.isCancelled())
                || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // A null result covers STALE, NOT_FOUND and ERROR_LOADING. The EXTRA_STATUS value of the
        // broadcast tells them apart.
        if (pl != null) {
          broadcastPlaylistLoaded(fileName, pl);
        } else {
          broadcastPlaylistNotLoaded(fileName);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on the current playlist, so it must have been loaded or set first.
        // Otherwise the result is ERROR_EXPANDING with no ids.
        Playlist compressedPlaylist = getCurrentPlaylist();
        String compressedPlaylistId;
        Playlist expandedPlaylist = null;
        if (compressedPlaylist != null) {
          compressedPlaylistId = compressedPlaylist.id;
          // All four resource IDs default to 0, and getStringArray(0) throws
          // Resources.NotFoundException, so callers must supply every one.
          int mainPlaylistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int mainTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int mainDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int mainTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this test. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean save = !"".equals(fileName)
            && intent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compressedPlaylist.id);
            return;
          } else if (compressedPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander is stored in a field so that onStartCommand and onDestroy can cancel
              // it.
              expander = new Playlist.PlaylistExpander(
                compressedPlaylist.id,
                compressedPlaylist.name);
              if (expander != null) {
                String[] files = res
                        .getStringArray(mainPlaylistFilesResId);
                String[] titles = res
                        .getStringArray(mainTitlesResId);
                String[] descriptions = res
                        .getStringArray(mainDescriptionsResId);
                String[] types = res
                        .getStringArray(mainTypesResId);
                expander.baseUrl = compressedPlaylist.baseUrl;
                expander.fileExtension = compressedPlaylist.fileExtension;
                expander.imageUrl = compressedPlaylist.imageUrl;
                expander.defaultType = compressedPlaylist.defaultType;
                expandedPlaylist = expander
                        .expand(files,
                    titles, descriptions,
                    types).getPlaylist();
              }
            }
          }
          // Cancellation is checked after expand(), so a cancelled expander is reported even if it
          // returned a playlist.
          if ((expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compressedPlaylistId);
            return;
          }
          if (expandedPlaylist != null) {
            // The order is: set the status, notify AudioService with the expanded playlist, make
            // it current through the broadcast, then optionally save it.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              broadcastPlaylistExpanded(expandedPlaylist);
            }
            if (save) {
              savePlaylist(expandedPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, compressedPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // This saves whatever is current. If that is null, the result is ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getCurrentPlaylist(), fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // do nothing
      }
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
   * instead of waiting behind the current job. The intent is still passed on and later handled as
   * a no-op.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Saves the playlist to a file.
   * 
   * @param playlist
   *          The playlist we want to save.
   * @param fileName
   *          The name of the file to save it to.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    // A null playlist or a null or empty file name goes straight to ERROR_SAVING.
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      // Stored in playlistFile, but because the status is SAVING, onDestroy will not cancel it.
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.write(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
          // Returning here skips the error status and error broadcast below.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Remembers the status and saves it to the shared preferences file for
   * later query.
   * 
   * @param status
   *          The new status.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first because the broadcasts read it. commit() writes synchronously, so
    // getSavedStatus sees the new value once this returns.
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
      Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell a cancellation from a failure.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(
    Playlist expandedPlaylist) {
    if (expandedPlaylist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist is made current before broadcasting, so receivers calling getCurrentPlaylist
      // get the expanded one.
      setCurrentPlaylist(expandedPlaylist);
      intent.putExtra(EXTRA_PLAYLIST_ID,
        expandedPlaylist.id);
      localBroadcaster.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
    localBroadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
    localBroadcaster.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(String fileName, Playlist pl) {
    if (pl != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist is made current before broadcasting, so receivers calling getCurrentPlaylist
      // get the loaded one.
      setCurrentPlaylist(pl);
      intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
      localBroadcaster.sendBroadcast(intent);
    }
  }
}
