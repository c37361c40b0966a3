/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field, used for broadcasts, and in private shared preferences, which the
 * static helpers read so other components can check progress without a service instance. A
 * successful load or expand stores its result in a static current playlist; expand and save then
 * work on that playlist, so a load must come first. Cancel requests skip the queue in
 * onStartCommand, which runs on the main thread and flags the loader or expander held in volatile
 * fields.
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

import static com.Dalterex.Nashawati.mkiapp.music.PlaylistStatus.*;

/**
 * AudioplayerPlaylistManager is an {@link android.app.IntentService} subclass for
 * handling asynchronous task requests in a service on a separate handler thread.
 */
public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast helper depends on it, so none may run before that.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader of the latest read or write, replaced by each load and save; volatile because the
     * main thread marks it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the latest expand; it stays set after the expand ends, so a later load also sees
     * its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status passed to setStatus; broadcasts send its name.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by load and expand on the worker;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelRequested;
    /**
     * Static so it outlives each service instance and can be reached through the static accessors;
     * set by a successful load or expand, read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * ACTION_PATH and BROADCAST_PATH both begin with PREF_NAME followed by a dot, so every action
     * and broadcast name starts with getActionPrefix(); EXTRA_PATH does not.
     */
    private static final String ACTION_PATH =
            "com.example.author.mkiapp.music.Audioplayer_1599415749_3460f857e2.PlaylistManager.action.";
    public static final String BROADCAST_PATH =
            "com.example.author.mkiapp.music.Audioplayer_1599415749_3460f857e2.PlaylistManager.broadcast.";
    private static final String PREF_NAME =
            "com.example.author.mkiapp.music.Audioplayer_1599415749_3460f857e2.PlaylistManager";
    /**
     * Key of the status name in the PREF_NAME preferences file.
     */
    public static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = ACTION_PATH + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PATH + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PATH + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PATH + "CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PATH + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PATH + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PATH + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PATH + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PATH + "ERROR";
    public static final String EXTRA_PATH =
            "com.example.author.mkiapp.music.PlaylistManager.extra.";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PATH + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PATH + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PATH + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PATH + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PATH + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PATH + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PATH + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PATH + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PATH + "PLAYLIST_ID";

    /**
     * Returns the common start of all action and broadcast names, used to tell this service's
     * intents apart.
     */
    public static String getActionPrefix() {
        return PREF_NAME + ".";
    }

    /* default */ static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* default */ static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public AudioplayerPlaylistManager() {
        // The name given to super becomes the name of the worker thread.
        super("Audioplayer_1599415749_3460f857e2_PlaylistManager");
    }

    /* default */ static void setCurrentPlaylist(Playlist playlist) {
        // A plain static field with no locking; written on the worker thread and read from other
        // threads.
        currentPlaylist = playlist;
    }

    /* default */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* default */ static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* default */ static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /* default */ static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so the manager is ready for
        // the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running write is left alone while status is SAVING so the file is not cut short; only
        // a read is marked cancelled.
        if (status != SAVING) {
            // stop an unfinished read or write while no save is in progress
            if (playlistFile != null) {
                if (playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            // The expander is cancelled whatever the status, since an expand never writes a file
            // itself.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent reaches the worker queue, so a
        // cancel takes effect while a load or expand is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel at once instead of queueing behind the running work
                cancelRequested = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancel checks.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so readers of isLoading see the load at once.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name ends the load with ERROR_LOADING, and the error broadcast
                // then has no filename extra when the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from any of three places wins over the result and replaces whatever
                    // status loadPlaylist set, even FRESH.
                    if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (result != null) {
                            if (result != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending so receivers of the broadcast can fetch it
                                // with getCurrentPlaylist.
                                setCurrentPlaylist(result);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without a cancel, so the
                            // status sent is STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                // Expand needs a playlist from an earlier load or expand; without one it stops
                // with ERROR_EXPANDING.
                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                }
                // All four array ids must be in the intent; a missing one stays 0 and
                // getStringArray then throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist later rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that came before the expand started ends it here without building
                // anything.
                if (cancelRequested) {
                    newPlaylist = null;
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so the main thread can cancel it while expand
                            // runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays go to expand in this order, with the current
                                // playlist's description, image URL, author and category copied
                                // onto the expander first.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(tracktypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                // Runs on the worker thread; a cancel from the main thread may
                                // arrive during this call.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                newPlaylist = null;
                            }
                        }
                    }
                }
                // A cancel during expand wins even when a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // A null result here also covers a null Resources object, which leaves
                    // newPlaylist null.
                    if (newPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService is told before the static current playlist is replaced and
                        // the broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving sets its own status, so a save after expanding ends at SAVED or
                        // ERROR_SAVING instead of EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is young
     * enough; otherwise it returns null with the status set to say why, except after a cancel,
     * where status stays LOADING for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Kept in the field, not a local, so onStartCommand and onDestroy can cancel the read.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Age is measured from when this read started, not from when it ended.
                long startTime = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    result = null;
                    if (playlistFile.hasFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                } else {
                    // Example: a timestamp 3600000 ms before the start gives diff 3600000,
                    // accepted with a max age of 86400000; a timestamp in the future gives a
                    // negative diff and the file counts as STALE.
                    long diff = startTime - playlistFile.timestamp;
                    if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
                        result = playlistFile.toPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the write starts so onDestroy leaves the writing loader
            // running.
            setStatus(SAVING);
            // Replaces the loader field, so a cancel from onStartCommand now marks this writer.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                // SAVED is set only after write returns without an exception.
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Carries the saved filename so receivers know which file was written.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the current status name, so callers must call setStatus before this; the filename and
     * playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts; the preference serves the static readers,
        // which have no instance.
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, so a readStatus call right afterwards sees the
                // new value.
                editor.commit();
            }
        }
    }
}
