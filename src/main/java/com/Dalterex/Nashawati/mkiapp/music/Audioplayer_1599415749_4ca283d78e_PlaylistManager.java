/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file and
 * may reject it as stale, an EXPAND intent builds a full playlist from the current one plus four
 * string-array resources, and a SAVE intent writes the current playlist to a file. Each outcome is
 * announced through LocalBroadcastManager intents carrying the status name, filename or playlist
 * id. Status is kept in a volatile field and in SharedPreferences, so the static status checks can
 * read it from any context. The static currentPlaylist is shared state that load and expand
 * replace and that expand and save read, so a load, an expand or setCurrentPlaylist must come
 * first.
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

/**
 * This manages loading/expanding/saving of playlists.
 */
public class Audioplayer_1599415749_4ca283d78e_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the persisted status under the key STATUS; saveStatus
     * writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.example.mkiapp.music.Audioplayer_1599415749_4ca283d78e.PlaylistManager";

    /**
     * Incoming actions dispatched by onHandleIntent; like the broadcasts below, each begins with
     * the string returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.example.mkiapp.music.Audioplayer_1599415749_4ca283d78e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.mkiapp.music.Audioplayer_1599415749_4ca283d78e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.mkiapp.music.Audioplayer_1599415749_4ca283d78e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.mkiapp.music.Audioplayer_1599415749_4ca283d78e.PlaylistManager.action.CANCEL";

    /**
     * Outgoing local broadcasts; NOT_LOADED and ERROR carry EXTRA_STATUS, so the status must be
     * set before either is sent.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.example.mkiapp.music.Audioplayer_1599415749_4ca283d78e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.mkiapp.music.Audioplayer_1599415749_4ca283d78e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.mkiapp.music.Audioplayer_1599415749_4ca283d78e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.example.mkiapp.music.Audioplayer_1599415749_4ca283d78e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.example.mkiapp.music.Audioplayer_1599415749_4ca283d78e.PlaylistManager.broadcast.ERROR";

    /**
     * The status of the playlist manager.
     */
    private static final String EXTRA_STATUS = "com.example.mkiapp.music.PlaylistManager.extra.STATUS";

    /**
     * This is the filename of a playlist.
     */
    private static final String EXTRA_FILENAME = "com.example.mkiapp.music.PlaylistManager.extra.FILENAME";

    /**
     * This is the id of a playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Maximum age in milliseconds of a loaded playlist before it counts as stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The resource id of the string array in the resources.
     * 
     * @see Playlist.PlaylistExpander
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource id of the string array in the resources.
     * 
     * @see Playlist.PlaylistExpander
     */
    private static final String EXTRA_TITLES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource id of the string array in the resources.
     * 
     * @see Playlist.PlaylistExpander
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource id of the string array in the resources.
     * 
     * @see Playlist.PlaylistExpander
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Whether to save the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared by every instance and thread: set on a successful load or expand or
     * through setCurrentPlaylist, and used as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast helper sends through it, so none may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel work; the loader is reused for writes, so it may hold a
     * save as well as a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private volatile boolean cancelled;
    /**
     * Lives only in memory until the first setStatus; readers of the preferences see UNKNOWN until
     * then.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1599415749_4ca283d78e_PlaylistManager() {
        super("Audioplayer_1599415749_4ca283d78e_PlaylistManager");

    }

    /**
     * Builds a LOAD intent whose max age of 0 turns off the staleness check in loadPlaylist, which
     * only applies when maxAge is above 0.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599415749_4ca283d78e_PlaylistManager.class);
        // add the filename to the intent
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or errored. A
     * cancelled read leaves the status as the caller set it; an errored one stores ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist returnValue = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The clock is read before the file. Example: maxAge 1000 and a stored timestamp
                // 5000 ms before millis give age 5000, which exceeds 1000, so the status becomes
                // STALE and null is returned.
                long millis = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = millis - loader.timestamp;
                    // A negative age, meaning a stored timestamp later than now, also counts as
                    // stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return returnValue;
                    }
                    // Conversion happens only for a fresh, uncancelled read; currentPlaylist is
                    // set later by broadcastPlaylistLoaded, not here.
                    returnValue = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(returnValue);

                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return returnValue;
            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return returnValue;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise valueOf turns the stored enum name back
     * into its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    /**
     * Common prefix of every action and broadcast name, so a receiver can match them by prefix.
     */
    public static String getActionPrefix() {
        return "com.example.mkiapp.music.Audioplayer_1599415749_4ca283d78e.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. A failed write prints its trace and falls through to the same path; only a
     * successful write returns early after SAVED and its broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a loader puts the write in the same field that
            // onStartCommand and onDestroy inspect.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status the broadcast helpers read, then persists it with a synchronous
     * commit that blocks the calling thread until written.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing currentPlaylist makes the loaded playlist the source for later EXPAND and
            // SAVE intents.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the flat one, so a later EXPAND or SAVE works from
            // the expanded list.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat either extra
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
     * These checks read the persisted status, so they work from any ContextWrapper without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Unfinished work is cancelled on destroy: the loader is marked CANCELLED unless status is
     * SAVING, because a save also sits in the loader field, and the expander is cancelled if
     * pending or running.
     */
    @Override
    public void onDestroy() {
        // if a load/expand is in progress cancel it
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * This processes an intent in a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A default applies only when the extra is absent; intents from createLoadIntent
                // always carry 0, so they never use it.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails before any read, and a null one leaves the
                // filename extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first: the volatile flag or a cancelled loader or
                    // expander, all set from onStartCommand, overrides whatever loadPlaylist
                    // returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the
                        // status set by loadPlaylist travels with the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reading the static once into a local keeps this branch on one snapshot even if
                // currentPlaylist is replaced meanwhile.
                Playlist flatList = currentPlaylist;

                if (flatList != null) {
                    String playlistId = flatList.id;
                    // Missing resource extras default to 0, which is passed on to getStringArray
                    // as is.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistExpander(flatList.id, flatList.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy common attributes to new playlist
                                builder.name = flatList.name;
                                builder.author = flatList.author;
                                builder.description = flatList.description;
                                builder.category = flatList.category;

                                // The playlist stays null if resources were unavailable or the
                                // expander produced none, and that leads to ERROR_EXPANDING below.
                                playlist = builder.expand(files, titles, descriptions, trackTypes).getPlaylist();

                            }
                        }
                    } else {
                        // A cancel that arrived before work started ends the intent here,
                        // reporting the flat playlist's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, flatList.id);
                        return;
                    }

                    // A cancel during expansion wins over any result, so a partly built playlist
                    // is neither published nor saved.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the playlist before the broadcast, and the
                        // broadcast replaces currentPlaylist before the optional save, which gets
                        // the playlist passed in directly.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and does every check itself; a null
                // currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
