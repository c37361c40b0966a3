/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * goes through loadPlaylist, EXPAND builds a Playlist.PlaylistExpander from four string-array
 * resources, and SAVE goes through savePlaylist. Each step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers without an instance. The static currentPlaylist is shared state: a
 * successful load or expansion replaces it, and EXPAND and SAVE act on whatever it holds. CANCEL
 * is also handled in onStartCommand, before queuing, so it can flag work already running.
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

public class Audioplayer_1599415748_ad7a0a1e80_PlaylistManager extends IntentService {

    /**
     * Action strings share the prefix returned by getActionPrefix; the EXTRA_ keys below use a
     * different prefix.
     */
    static final String ACTION_LOAD =
            "com.example.mkiapp.music.Audioplayer_1599415748_ad7a0a1e80.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.example.mkiapp.music.Audioplayer_1599415748_ad7a0a1e80.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.example.mkiapp.music.Audioplayer_1599415748_ad7a0a1e80.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.example.mkiapp.music.Audioplayer_1599415748_ad7a0a1e80.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.example.mkiapp.music.Audioplayer_1599415748_ad7a0a1e80.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            "com.example.mkiapp.music.Audioplayer_1599415748_ad7a0a1e80.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.example.mkiapp.music.Audioplayer_1599415748_ad7a0a1e80.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.example.mkiapp.music.Audioplayer_1599415748_ad7a0a1e80.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.example.mkiapp.music.Audioplayer_1599415748_ad7a0a1e80.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_FILENAME = "com.example.mkiapp.music.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.example.mkiapp.music.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that stores the last status under the key STATUS.
     */
    private static final String PREFS_NAME =
            "com.example.mkiapp.music.Audioplayer_1599415748_ad7a0a1e80.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by CANCEL and not cleared anywhere in this class, so later LOAD or EXPAND intents
     * handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast helper dereferences it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1599415748_ad7a0a1e80_PlaylistManager() {
        super(Audioplayer_1599415748_ad7a0a1e80_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an Intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audioplayer_1599415748_ad7a0a1e80_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means no age limit in loadPlaylist; an intent without this extra gets the
        // one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename The name of the file containing the playlist to load.
     * @param maxAge   The maximum age of the playlist file. Ignored if 0 or less.
     * @return The playlist loaded from the specified file, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age is measured against the moment loading
                // started.
                long now = System.currentTimeMillis();
                loader.read(this, filename);

                // A cancelled read returns null without setting a status; onHandleIntent then sees
                // loader.isCancelled() and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading was cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: timestamp 1,000 and now 1,801,000 give an age of 1,800,000 ms, under
                // the one-day default of 86,400,000, so the playlist is FRESH; a timestamp later
                // than now gives a negative age and counts as STALE.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // A stale file yields null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED
                    // carrying STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    // AudioService is told before the LOADED broadcast, and currentPlaylist is
                    // only replaced later, in broadcastPlaylistLoaded.
                    setStatus(PlaylistStatus.FRESH);

                    // notify AudioService about the playlist that has been loaded
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass; it lets receivers tell a missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the status of the playlist.
     *
     * @return The status of the playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Defaults to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if
        // the stored text is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Common prefix of the ACTION_ and BROADCAST_ strings.
     */
    public static String getActionPrefix() {
        return "com.example.mkiapp.music.Audioplayer_1599415748_ad7a0a1e80.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Seeds the playlist that EXPAND and SAVE act on.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast carrying the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as in the SAVE branch because the expand-then-save path arrives
            // with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for writing; onDestroy skips cancelling it while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error tail.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Saves the specified playlist status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field feeds this instance's broadcasts; the preference feeds readStatus callers
        // elsewhere.
        saveStatusPref(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // status before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error. An error broadcast will contain the current playlist status.
     * It may contain the filename of the playlist that could not be loaded, or the
     * id of the playlist that could not be expanded.
     *
     * @param filename The filename of the playlist that failed to load.
     * @param playlistId The ID of the playlist that failed to expand.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which tells receivers why it failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return True if the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the stored preference, not the field, because callers hold no service
        // instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return True if the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return True if the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }


    // ------------------ IntentService overrides -----------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running or pending load cancelled (unless a save is in progress) and cancels an
     * expansion when the service stops, for example after stopSelf from CANCEL.
     */
    @Override
    public void onDestroy() {
        // stop the loading process
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on one worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before validation so pollers see LOADING even when the filename is then
                // rejected.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    // Returns null for stale, missing, unreadable or cancelled files; the checks
                    // below tell these apart.
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);

                    // Checked after the load, so a cancel arriving mid-read wins over a playlist
                    // that was read anyway.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (newPlaylist != null) {
                        broadcastPlaylistLoaded(filename, newPlaylist);

                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever is current; with none, the outer else reports ERROR_EXPANDING
                // with neither filename nor id.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {

                    Playlist expandedPlaylist = null;
                    String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // Callers must supply all four array ids; 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename disables saving, but a null one passes this test; with the
                    // flag set, savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before expanding so no work is done after a cancel.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;

                    } else if (unexpandedPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);

                                // Initialise the playlist properties
                                expander.description = unexpandedPlaylist.description;
                                // These properties are copied so the expanded playlist keeps the
                                // unexpanded playlist's metadata.
                                expander.baseUrl = unexpandedPlaylist.baseUrl;
                                expander.category = unexpandedPlaylist.category;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;

                                // expand receives the four arrays together and getPlaylist returns
                                // the resulting playlist.
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .getPlaylist();
                            }

                        }
                    }

                    // Checked after expand, so a cancelled expansion discards its result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);

                    } else if (expandedPlaylist != null) {

                        // The order is status, AudioService, broadcast (which replaces
                        // currentPlaylist), then the optional save, whose status replaces
                        // EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, not the unexpanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // Reached when expansion produced no playlist, including when resources
                        // were unavailable.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL reaches here only after earlier queued intents; the flag was already set
                // in onStartCommand.
                cancelled = true;
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Replaced before sending so receivers calling getCurrentPlaylist see the expanded
        // playlist.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Replaced before sending so receivers calling getCurrentPlaylist see the new playlist.
        currentPlaylist = newPlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach a load or
     * expansion already running instead of waiting behind it; stopSelf then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel the current loading process, if any
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
