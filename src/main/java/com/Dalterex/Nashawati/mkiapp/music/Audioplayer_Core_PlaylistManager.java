/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, and SAVE writes the playlist out. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is... helpers; results go out as local
 * broadcasts. The current playlist lives in a static field shared across service instances: a
 * successful LOAD stores it, EXPAND reads and replaces it, and SAVE writes it. CANCEL is handled
 * in onStartCommand on the main thread, which flags the running loader or expander; onHandleIntent
 * checks those flags once its work returns.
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

public class Audioplayer_Core_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and null until a load or expand succeeds; EXPAND and SAVE read it
	 * through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Kept equal to the persisted value by setStatus; broadcastError and the not-loaded broadcast
	 * send its name, so the status must be set before they run. Volatile because onDestroy reads
	 * it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save; onStartCommand and onDestroy mark it CANCELLED from the
	 * main thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Assigned only by EXPAND and kept afterwards; the LOAD and EXPAND cancel checks,
	 * onStartCommand and onDestroy all consult it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast helper
	 * can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by onStartCommand on CANCEL; LOAD and EXPAND both test it after their work.
	 */
	private volatile boolean cancelled;

	/**
	 * Builds a LOAD request with a max age of 0, so loadPlaylist skips the age check; a LOAD
	 * intent without that extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.action.LOAD", null, context, Audioplayer_Core_PlaylistManager.class);
		intent.putExtra("com.example.app.music.PlaylistManager.extra.FILENAME", filename);
		// 0 disables the age check
		intent.putExtra("com.example.app.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, cancelled, failed or missing, or when reading throws.
	 * setStatus records the reason, except for a cancelled read, which leaves the status at
	 * LOADING. A failed read records ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field before reading so that a CANCEL arriving during read can mark this
		// loader cancelled.
		this.playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.playlistFile != null) {
			PlaylistStatus status;
			try {
				// Taken before read, so age is measured from when reading began: with the one-day
				// limit of 86400000 ms, a file stamped 90000000 ms earlier gives age > max and
				// STALE, and a timestamp in the future gives a negative age, which is also STALE.
				long now = System.currentTimeMillis();
				this.playlistFile.read(this, filename);

				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					if (maxAgeMillis > 0L) {
						// maxAgeMillis <= 0 means
						// don't check the age
						long age = now - this.playlistFile.timestamp;
						if (age < 0L || age > maxAgeMillis) {
							// save status
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = this.playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// After a cancelled read the null result reaches onHandleIntent, whose cancel
				// check then records CANCELLED_LOADING.
				return playlist;
			} catch (FileNotFoundException nfe) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// save status
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Reads the value persisted by setStatus and returns UNKNOWN if none was ever written; a
	 * stored string that is not an enum name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager",
																	  Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
															PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Audioplayer_Core_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1599415748_a033b2275f_PlaylistManager");
	}

	/**
	 * The action strings start with this prefix, while the extra keys use a different one.
	 */
	public static String getKeyPrefix() {
		return "com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and ends as ERROR_SAVING with an
	 * error broadcast; so does an IOException from write, which falls through the catch.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so that the field and the preferences agree; commit
	 * writes synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.example.app.music.PlaylistManager.extra.FILENAME", filename);

		this.broadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager",
															Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * The STATUS extra carries the current field, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.example.app.music.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra("com.example.app.music.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcast.putExtra("com.example.app.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the field, so these static helpers work without a
		// running service instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before reading so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.app.music.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.example.app.music.PlaylistManager.extra.MAX_AGE_MILLISECS",
															  1000L * 60L * 60L * 24L);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loadPlaylist returns, so a playlist read in full is still dropped
				// as CANCELLED_LOADING if a cancel arrived in the meantime.
				if (this.cancelled
						|| this.playlistFile != null && this.playlistFile.isCancelled()
						|| this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Here the status holds the reason that loadPlaylist recorded, such as STALE or
				// NOT_FOUND, and it is passed on in the broadcast.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra("com.example.app.music.PlaylistManager.extra.STATUS", status.name());

					if (filename != null) {
						broadcast.putExtra("com.example.app.music.PlaylistManager.extra.FILENAME", filename);
					}
					this.broadcastManager.sendBroadcast(broadcast);
					return;
				}

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast so that receivers calling getLoadedPlaylist see
					// the new playlist.
					setLoadedPlaylist(playlist);

					if (filename != null) {
						broadcast.putExtra("com.example.app.music.PlaylistManager.extra.FILENAME", filename);
					}
					broadcast.putExtra("com.example.app.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}

			} else if ("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String loadedPlaylistId = playlist.id;
				// All four IDs default to 0 when absent, so callers must supply each of them for
				// getStringArray to find a resource.
				int filesResId = intent.getIntExtra("com.example.app.music.PlaylistManager.extra.FILES_RES_ID",
													0);
				int titlesResId = intent.getIntExtra("com.example.app.music.PlaylistManager.extra.TITLES_RES_ID",
													 0);
				int descriptionsResId = intent.getIntExtra("com.example.app.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
														   0);
				int trackTypesResId = intent.getIntExtra("com.example.app.music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
														 0);

				String filename = intent.getStringExtra("com.example.app.music.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it and records
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("com.example.app.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												  false);

				Playlist expandedPlaylist = null;
				// An early cancel skips the expand; the same check after expand catches a cancel
				// made during it.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = this.getResources();

					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id,
															          playlist.name);
						if (this.expander != null) {
							String[] tracks = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expander is built only from id and name, so the remaining
							// metadata is copied from the loaded playlist before expand.
							this.expander.description = playlist.description;
							this.expander.imageUrl = playlist.imageUrl;
							this.expander.author = playlist.author;
							this.expander.category = playlist.category;

							expandedPlaylist = this.expander.expand(tracks, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}

				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}

				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}

				// Order matters: status, then the AudioService callback, then the static playlist
				// and broadcast, and only then the optional save, which moves the status to SAVING
				// and then to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					setLoadedPlaylist(expandedPlaylist);

					broadcast.putExtra("com.example.app.music.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}

				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}

			} else if ("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; with no loaded playlist it ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra("com.example.app.music.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			} else if ("com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running load or expand at once instead of waiting behind it; super still queues the
		// CANCEL, and onHandleIntent ignores it.
		if (intent != null && "com.example.app.music.Audioplayer_1599415748_a033b2275f.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During a save the writer is left running; only a load still in progress is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistFile != null && this.playlistFile.isRunning()) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

}
