/*
 * Runs playlist jobs on the IntentService worker thread, choosing by intent action: load a
 * playlist file, expand the current playlist from string-array resources (and optionally save it),
 * or save it to a file. Each step records its progress through setStatus, which keeps it in a
 * field and also commits it to private SharedPreferences, so the static readStatus helpers can
 * report it to any caller with a context. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. A loaded or expanded playlist is kept in a static field
 * that expanding and saving read, so a load or an external setCurrentPlaylist must come first.
 * Cancel intents take effect in onStartCommand on the main thread, where they flag the service and
 * cancel the running loader or expander.
 */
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

public class Audioplayer_1599415750_b38a30324c_PlaylistManager extends IntentService {
  static final String EXTRA_FILENAME = "com.example.mkiapp.music.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.example.mkiapp.music.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = "com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * The action and broadcast names append a suffix to getPackagePrefix, which ends in a dot, so
   * these static initializers call it when the class loads.
   */
  static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
  static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
  static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
  /**
   * Static, so it outlives any one service instance while the process lives; it is replaced on
   * each successful load or expand.
   */
  private static Playlist currentPlaylist;
private LocalBroadcastManager broadcastManager;

/**
 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
 * onHandleIntent runs on the worker thread.
 */
private volatile Playlist.PlaylistLoader playlistLoader;
private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a cancel intent and checked by the load and expand branches.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1599415750_b38a30324c_PlaylistManager() {
    super("Audioplayer_1599415750_b38a30324c_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra gets
   * 86400000 ms instead.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599415750_b38a30324c_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

/**
 * Returns null when the file is stale, missing or unreadable, or when the loader reports cancelled
 * or failed. When cancelled the status stays LOADING; when failed it becomes ERROR_LOADING.
 */
private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
  Playlist oPlaylist = null;

  playlistLoader = new Playlist.PlaylistLoader();

  if (playlistLoader != null) {
    try {
      // Taken before read so the age counts from the start of the load. With a maximum of 86400000
      // ms, a file stamped 90000000 ms earlier is STALE, and so is one stamped in the future.
      long now = System.currentTimeMillis();

      playlistLoader.read(this, filename);

      if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
        long fileAge = now - playlistLoader.timestamp;

        // a non-positive maximum age accepts a file of any age
        if (maxAgeMilliSecs > 0L && (fileAge < 0L || fileAge > maxAgeMilliSecs)) {
          this.setStatus(PlaylistStatus.STALE);
        } else {
          oPlaylist = playlistLoader.toPlaylist(this);
          this.setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent stores it and
          // broadcasts it.
          AudioService.onPlaylistLoaded(oPlaylist);
        }
      } else if (playlistLoader.hasFailed()) {
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException fnfe) {
      this.setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      this.setStatus(PlaylistStatus.ERROR_LOADING);
    }
  }

  return oPlaylist;
}

  static boolean isExpanding(final ContextWrapper context) {
    return PlaylistStatus.EXPANDING == readStatus(context);
  }

  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // A status of EXPANDING also counts as loading here.
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }

  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus oPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences oPreferences = context.getSharedPreferences("com.example.mkiapp.music.Audioplayer_1599415750_b38a30324c.PlaylistManager", Context.MODE_PRIVATE);
    if (oPreferences != null && oPreferences.contains("STATUS")) {
      // The key matches the one setStatus writes; valueOf throws IllegalArgumentException if the
      // stored text is not a constant name.
      oPlaylistStatus = PlaylistStatus.valueOf(oPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return oPlaylistStatus;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  public static String getPackagePrefix() {
    return "com.example.mkiapp.music.Audioplayer_1599415750_b38a30324c.PlaylistManager.";
  }

@Override
public void onCreate() {
  super.onCreate();
  // Every broadcast helper uses this manager, so none of them can run before onCreate.
  broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
  // A running load is marked cancelled unless a save is under way; the expander is cancelled
  // whether pending or running.
  if (status != PlaylistStatus.SAVING) {
    if (playlistLoader != null) {
      if (playlistLoader.isRunning())
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
  }

  if (playlistExpander != null) {
    if (playlistExpander.isPending() || playlistExpander.isRunning())
      playlistExpander.cancel();
  }

  super.onDestroy();
}

  @Override
  protected void onHandleIntent(Intent workIntent) {
    // A null intent is dropped without any status change or broadcast.
    if (workIntent == null)
      return;

    final String action = workIntent.getAction();

    if (ACTION_LOAD.equals(action)) {
      // Written before the filename check, so an empty or missing filename overwrites it with
      // ERROR_LOADING.
      this.setStatus(PlaylistStatus.LOADING);

      final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMilliSecs = workIntent.getLongExtra(
          Audioplayer_1599415750_b38a30324c_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
          86400000L);
      Playlist playlist = null;

      if (filename != null && !"".equals(filename))
        playlist = loadPlaylist(filename, maxAgeMilliSecs);
      else {
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        this.broadcastError(filename, null);
        return;
      }

      // Cancellation wins over the result: even a playlist loaded before the cancel arrived is
      // dropped and reported as CANCELLED_LOADING through the error broadcast.
      if (cancelled || (playlistLoader != null && this.playlistLoader.isCancelled()) || (playlistExpander != null && this.playlistExpander.isCancelled())) {
        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        this.broadcastError(filename, null);
      } else if (playlist != null) {
        if (playlist != null) {
          Intent broadcastIntent;
          // broadcast playlist loaded
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before sending so receivers that call getCurrentPlaylist see the new playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else {
        // Reached when no playlist came back without a cancel; the status name tells receivers
        // why, for example STALE or NOT_FOUND.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (("com.example.mkiapp.music.Audioplayer_1599415750_b38a30324c.PlaylistManager.action.EXPAND").equals(action)) {
      this.setStatus(PlaylistStatus.EXPANDING);

      Playlist playlist = null;

      // Read once into a local so the whole expansion works on one playlist even if the static
      // field is reassigned meanwhile.
      Playlist oCurrentPlaylist = currentPlaylist;

      if (oCurrentPlaylist != null) {
        String playlistId = oCurrentPlaylist.id;
        // Each id defaults to 0 when its extra is absent, and all four are passed to
        // getStringArray below.
        int  filesResId = workIntent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID", 0);

        int titlesResId = workIntent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID", 0);

        int descriptionsResId = workIntent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

        int typesResId = workIntent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        String filename = workIntent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME");

        // Saving needs the flag and a filename other than the empty string; a null filename passes
        // this test, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename) && workIntent.getBooleanExtra("com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        // A cancel that arrived before the work starts ends the job with the current playlist's id
        // and no expansion.
        if (cancelled) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, oCurrentPlaylist.id);
          return;
        } else if (oCurrentPlaylist != null) {
          Resources resources = this.getResources();

          if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(oCurrentPlaylist.id, oCurrentPlaylist.name);

            if (playlistExpander != null) {
              playlistExpander.description = oCurrentPlaylist.description;
              playlistExpander.author = oCurrentPlaylist.author;
              playlistExpander.category = oCurrentPlaylist.category;
              playlistExpander.imageUrl = oCurrentPlaylist.imageUrl;

              String files[] = resources.getStringArray(filesResId),
                  titles[] = resources.getStringArray(titlesResId),
                  descriptions[] = resources.getStringArray(descriptionsResId),
                  types[] = resources.getStringArray(typesResId);

              playlist = playlistExpander.expand(files, titles, descriptions, types).getPlaylist();
            }
          }
        }

        // A cancel during expansion is reported with the id of the playlist that was being
        // expanded.
        if ((playlistExpander != null) && playlistExpander.isCancelled()) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, playlistId);
        } else if (playlist != null) {
          Intent broadcastIntent;
          // EXPANDED is stored and AudioService notified before the new playlist replaces the
          // current one and is broadcast.
          this.setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          // broadcast playlist expanded
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.mkiapp.music.Audioplayer_1599415750_b38a30324c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
          // Saving follows the expanded broadcast, so SAVING then SAVED or ERROR_SAVING overwrite
          // EXPANDED in the stored status.
          if (saveAfterExpanding)
            this.savePlaylist(playlist, filename);
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, playlistId);
        }
      } else {
        // No current playlist to expand, so neither filename nor id goes into the error broadcast.
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, null);
      }
    } else if (("com.example.mkiapp.music.Audioplayer_1599415750_b38a30324c.PlaylistManager.action.SAVE").equals(action)) {
      this.setStatus(PlaylistStatus.SAVING);

      // Saves whatever playlist is current; a null playlist or filename ends in ERROR_SAVING.
      this.savePlaylist(currentPlaylist, workIntent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME"));
    } else if (("com.example.mkiapp.music.Audioplayer_1599415750_b38a30324c.PlaylistManager.action.CANCEL").equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // the job already running; the intent still goes to super and later hits the empty CANCEL
      // branch.
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;

        if (this.playlistLoader != null)
          this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (this.playlistExpander != null)
          this.playlistExpander.cancel();

        this.stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    } else {
      this.setStatus(PlaylistStatus.SAVING);

      // The loader field now holds the writer, and status is SAVING, so onDestroy leaves it alone.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null)
        return;
      try {
        playlistLoader.write(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastPlaylistSaved(filename);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
      }
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // The key is the text after the last dot of EXTRA_STATUS, "STATUS", the same key readStatus
    // looks up.
    saveStatus(EXTRA_STATUS.substring(EXTRA_STATUS.lastIndexOf('.') + 1), status);
  }

  private void broadcastPlaylistSaved(final String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void saveStatus(final String key, final PlaylistStatus value) {
    SharedPreferences oPreferences = getSharedPreferences("com.example.mkiapp.music.Audioplayer_1599415750_b38a30324c.PlaylistManager", Context.MODE_PRIVATE);
    if (oPreferences != null) {
      SharedPreferences.Editor oEditor = oPreferences.edit();
      if (oEditor != null) {
        oEditor.putString(key, value.name());
        // commit writes synchronously, so once setStatus returns, readStatus in this process sees
        // the new value.
        oEditor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.mkiapp.music.Audioplayer_1599415750_b38a30324c.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // Every error broadcast carries the status name; filename and playlist id are added only when
    // not null.
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);

    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
