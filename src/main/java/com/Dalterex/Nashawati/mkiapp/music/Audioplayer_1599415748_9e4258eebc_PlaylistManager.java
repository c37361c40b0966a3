/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent picks a branch by
 * action, and setStatus records each step both in a volatile field and in shared preferences, so
 * the static helpers can read the status from other components. A successful load or expand
 * becomes the static currentPlaylist. Later expand and save requests work on whatever that field
 * holds. A cancel intent is caught in onStartCommand on the main thread, before it is queued, and
 * it flags the running loader or expander.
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

public class Audioplayer_1599415748_9e4258eebc_PlaylistManager extends IntentService {
	/**
	 * Performs playlist tasks such as loading, saving or expanding
	 * a playlist, on a worker thread separate from the UI thread.
	 */ 
	
	// Actions that can be performed by this service
	public static final String ACTION_CANCEL = "com.example.mkiapp.music.Audioplayer_1599415748_9e4258eebc.PlaylistManager.action.CANCEL";
	/**
	 * ACTION_LOAD reads EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS. ACTION_EXPAND reads the four
	 * *_RES_ID extras, EXTRA_SAVE_AFTER_EXPANDING and EXTRA_FILENAME. ACTION_SAVE reads only
	 * EXTRA_FILENAME.
	 */
	public static final String ACTION_LOAD = "com.example.mkiapp.music.Audioplayer_1599415748_9e4258eebc.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.example.mkiapp.music.Audioplayer_1599415748_9e4258eebc.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.example.mkiapp.music.Audioplayer_1599415748_9e4258eebc.PlaylistManager.action.EXPAND";

	// Broadcasts sent by this service
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.mkiapp.music.Audioplayer_1599415748_9e4258eebc.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS, so receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.mkiapp.music.Audioplayer_1599415748_9e4258eebc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.mkiapp.music.Audioplayer_1599415748_9e4258eebc.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.mkiapp.music.Audioplayer_1599415748_9e4258eebc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Always carries EXTRA_STATUS, and adds the filename or playlist id only when each is
	 * non-null.
	 */
	private static final String BROADCAST_ERROR = "com.example.mkiapp.music.Audioplayer_1599415748_9e4258eebc.PlaylistManager.broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.example.mkiapp.music.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist. When the extra is
	 * absent, onHandleIntent uses 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.example.mkiapp.music.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * When one of these is missing from the intent it reads as 0, and that value is passed to
	 * getStringArray unchanged.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Service properties
	private LocalBroadcastManager broadcaster;
	/**
	 * onStartCommand writes these on the main thread while onHandleIntent reads them on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and every save. onDestroy and a cancel intent mark whichever loader
	 * is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// The current playlist, kept in memory between requests.
	private static Playlist currentPlaylist;

	// Key for preferences
	private final static String KEY_STATUS = "STATUS";

	public Audioplayer_1599415748_9e4258eebc_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1599415748_9e4258eebc_PlaylistManager");
	}

	/*
	 * Builds an intent that loads the playlist from the given file,
	 * whatever its age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599415748_9e4258eebc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 skips the staleness check, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override 
	public void onDestroy() {
		// While SAVING, the loader belongs to a write, so it is left untouched; only a load is
		// marked cancelled. The expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() 
						|| loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				} 
			}
		}
		if (expander != null) {
			if (expander.isPending() 
					|| expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * Handles intents as passed to startService()
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is 24 hours, specified in milliseconds
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);

				// A null or empty filename never reaches loadPlaylist and ends as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel seen by any of the three checks wins over the result. Even a loaded
					// playlist is dropped without becoming current, and the error broadcast
					// reports CANCELLED_LOADING.
					if (cancelled ||
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastLoaded(playlist, filename);
						} else {
							// The status loadPlaylist left (NOT_FOUND, STALE or ERROR_LOADING)
							// goes out with this broadcast as the reason.
							broadcastNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				Playlist playlist = null;
				// Expansion needs a current playlist left by an earlier load, expand or
				// setCurrentPlaylist call.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that later error broadcasts still name the playlist that was being
				// expanded.
				String lastExpandedPlaylistId = currentPlaylist.id;
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name clears save. A null filename keeps save true, and
				// savePlaylist then ends in ERROR_SAVING.
				if ("".equals(filename)) {save = false;}	// Can't save without a filename

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					if (currentPlaylist == null) {
						playlist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							playlist = null;
						} else {
							// Stored in the field so a cancel intent or onDestroy can reach it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources.getStringArray(trackTypesResId);

								// Carry the playlist's details over to the expanded playlist

								expander.name = currentPlaylist.name;
								expander.description = currentPlaylist.description;
								expander.baseUrl = currentPlaylist.baseUrl;
								expander.fileName = currentPlaylist.fileName;

								playlist = expander.expand(
										filenames, 
										titles,
										descriptions,
										trackTypeNames).getPlaylist();
							} else {
								playlist = null;
							}
						}
					}
				}
				// A cancel during expand outranks a built playlist: nothing becomes current and
				// CANCELLED_EXPANDING is reported.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, lastExpandedPlaylistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before broadcastExpanded makes it
						// current.
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(playlist);
						// Saving runs after the expanded broadcast. The status then moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, lastExpandedPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current. If no playlist has been loaded or expanded yet, this
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, cancellation has already been handled in onStartCommand.
			}
		} 
	}

	/**
	 * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast. The loader field
	 * is reused for the write, which is why onDestroy skips it while SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader == null) {return;}
					try {
						loader.write(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						return;
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves this instance's broadcasts, and the preference serves readers in other
	 * components. Both are updated on every change.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_STATUS, newStatus);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Otherwise it maps the stored enum name,
	 * written by putStatus, back through valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = getPreferences(context);

		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getPreferences(this);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so other components can read the new status once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/*
	 * The status is kept in shared preferences, so other
	 * components working with the service can read it.
	 */
	private static SharedPreferences getPreferences(ContextWrapper context) {
		// Private to the app. getPreferencesName returns this same file name.
		return 
		context.getSharedPreferences("com.example.mkiapp.music.Audioplayer_1599415748_9e4258eebc.PlaylistManager", MODE_PRIVATE);
	}

	public static String getPreferencesName() {
		return "com.example.mkiapp.music.Audioplayer_1599415748_9e4258eebc.PlaylistManager";
	}

	/*
	 * Loads the playlist from the given file, unless it is
	 * older than maxAgeMillis (when that is positive).
	 * Returns null if nothing was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null for every outcome except FRESH: cancelled, failed, stale, missing or
		// unreadable.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {return playlist;}
		try {
			// Age is measured from the moment before reading starts, so a slow read does not make
			// the file look older.
			long timeNow = System.currentTimeMillis();
			loader.read(this, filename);
			// A failure is stored as ERROR_LOADING. On cancel the status stays LOADING and
			// onHandleIntent reports it.
			if (loader.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING);}
			if (loader.isCancelled() 
					|| loader.hasFailed()) {return playlist;}
			// With timestamp 25 hours ago and maxAgeMillis 24 hours, it is STALE. A negative age,
			// meaning timestamp is in the future, is also STALE.
			long age = timeNow - loader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// AudioService gets the playlist here, before onHandleIntent checks for cancel and
			// before broadcastLoaded makes it current.
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} 
		catch (FileNotFoundException ife) {
			// FileNotFoundException is an IOException, so it must be caught first. A missing file
			// gives NOT_FOUND without a stack trace.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return playlist;
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before receivers hear of it, so a receiver that reacts
			// by calling getCurrentPlaylist sees it.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);        	        	
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);        	        	
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the current one, so the next expand or save works on
			// the expanded version.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {broadcastIntent.putExtra(EXTRA_FILENAME, filename);}
		if (playlistId != null) {broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
		broadcaster.sendBroadcast(broadcastIntent);        	        	
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored preference rather than the field, so they work without a
	 * service instance and report the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so a cancel takes effect at once
		// instead of waiting behind queued intents. The intent is still passed to super and later
		// reaches onHandleIntent as a no-op.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;}
				if (expander != null) {expander.cancel();}          		
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
