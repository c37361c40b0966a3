/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks taken from string-array resources, and saves a playlist to a file.
 * Each step records a PlaylistStatus twice, in a volatile field and in shared preferences, so the
 * static helpers can query progress from any ContextWrapper. Results go out as local broadcasts
 * that carry the filename, playlist id or status name as extras. The static currentPlaylist passes
 * data between steps: a successful load or expand stores its result there, and expand and save
 * read it. Cancellation comes in through onStartCommand on the main thread and reaches the worker
 * through volatile fields it checks after each step.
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

public class Audioplayer_1599415749_8188785def_PlaylistManager extends IntentService {

    /**
     * Used both as the prefix for action and broadcast names and, below, as the shared preferences
     * file name; the extras use their own separate prefix.
     */
    private static final String PACKAGE_NAME = "com.example.mkiapp.music.Audioplayer_1599415749_8188785def.PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.example.mkiapp.music.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String STATUS_PREFERENCE_NAME = PACKAGE_NAME;
    public static final String STATUS_PREFERENCE_KEY = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
     * it; the persisted copy in preferences is what readStatus returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared in this class, so every later
     * load or expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances and callers in the package; it is set by setCurrentPlaylist and by
     * the loaded and expanded broadcasts, and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last value any instance wrote,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file that reads without
     * error counts as FRESH; an intent without this extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1599415749_8188785def_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    public Audioplayer_1599415749_8188785def_PlaylistManager() {
        super("Audioplayer_1599415749_8188785def_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status, including while a save
        // is running.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel can reach work already
     * running; the intent is still passed to super and later reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is 24 hours; createLoadIntent always sends 0
                // instead.
                final long extraMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist playlist = null;
                // A missing or empty filename fails at once: the error broadcast carries
                // ERROR_LOADING and no filename extra when it is null.
                if (extraFilename == null || "".equals(extraFilename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(extraFilename, null);

                } else {
                    playlist = loadPlaylist(extraFilename, extraMaxAge);
                    boolean stoppedLoadingPl =
                        (playlistFile != null) && playlistFile.isCancelled();
                    boolean stoppedExpandingPl =
                        (playlistExpander != null) && playlistExpander.isCancelled();
                    // Cancellation is checked before the result, so a playlist that was already
                    // read, and already passed to AudioService in loadPlaylist, is still reported
                    // as CANCELLED_LOADING.
                    if (cancelled || stoppedLoadingPl || stoppedExpandingPl) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(extraFilename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(extraFilename, playlist);
                    } else {
                        // EXTRA_STATUS carries the status loadPlaylist left behind: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(extraFilename);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Taken once, so a later change to currentPlaylist does not affect this expansion;
                // only its metadata is reused, and the tracks come from the resource arrays.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // A missing extra gives id 0, which getStringArray cannot resolve and throws
                    // on, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only with a non-empty filename; savePlaylist also
                    // rejects a null or empty name with ERROR_SAVING.
                    if (!"".equals(extraFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand and
                            // onDestroy can cancel it from the main thread while it works.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(
                                            playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                newPlaylist = playlistExpander.expand(
                                        files, titles, descriptions, trackTypeNames).getPlaylist();
                            }
                        }
                    }
                    // Checked before newPlaylist, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    boolean stoppedExpanding =
                            (playlistExpander != null) && playlistExpander.isCancelled();
                    if (stoppedExpanding) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService and the receivers of the broadcast get the new playlist, which
                        // also becomes currentPlaylist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        // The save runs in the same worker call, so the status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING, and receivers get the expanded
                        // broadcast before the saved or error one.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, extraFilename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist validates its input, so a null currentPlaylist
                // or a bad filename moves from SAVING to ERROR_SAVING; while it is SAVING,
                // onDestroy leaves playlistFile running.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(
            String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Kept in the field so a cancel from the main thread can set its state while read runs,
        // and so onHandleIntent can check isCancelled afterwards.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so read time does not add to the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // If opening is cancelled, the status stays LOADING; if it fails, it becomes
                // ERROR_LOADING. Either way null is returned.
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.hasFailed()) {
                        long fileAgeMilliseconds = currentTimeMillis - playlistFile.timestamp;
                        // A negative file age also counts as stale
                        if (maxAgeMilliseconds <= 0 || (fileAgeMilliseconds >= 0 && fileAgeMilliseconds <= maxAgeMilliseconds)) {
                            // FRESH is set and AudioService is told before onHandleIntent sends
                            // the loaded broadcast.
                            playlist = playlistFile.toPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            updateStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean fileSaved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load; while the status is SAVING, onDestroy
            // does not cancel it, but ACTION_CANCEL still sets its state.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    fileSaved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every call ends in exactly one broadcast: saved with the filename, or an error with
        // ERROR_SAVING.
        if (fileSaved) {
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_PREFERENCE_KEY)) {
                // The stored string must be a PlaylistStatus name, since valueOf throws on any
                // other value.
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(
                        STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * The field comes first so broadcasts sent right after see the new status; commit writes
     * synchronously, so readStatus from another component sees it once this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFERENCE_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor =
                    sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced only when there is a playlist to announce; with null,
        // nothing is stored and nothing is sent.
        if (playlist != null) {
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why loading failed from this status name, not from the action.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Like the loaded broadcast, a null playlist leaves currentPlaylist alone and sends
        // nothing.
        if (playlist != null) {
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every failure kind shares this one action, so the status name is what tells them apart;
        // the filename and id extras are added only when non-null.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }
}
