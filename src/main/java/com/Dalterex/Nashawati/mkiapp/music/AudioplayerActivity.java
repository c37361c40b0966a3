/*
 * Lists the main playlist's tracks in a grid with each track's cache status, plays a cached track
 * through AudioService and enqueues a download for any other. onCreate registers two local
 * broadcast receivers, binds the cache service and starts the playlist load. A NOT_LOADED answer
 * makes the activity expand the playlist from resources, and the other playlist answers refill the
 * list. The controller stays null until the binding connects, so each cache use checks it first.
 * Track info is loaded on a loader thread, whose retriever sits in a volatile field so onDestroy
 * can release it, and results reach the dialogs on the UI thread.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's launcher: shows the tracks of the main playlist with their cache status, downloads or
 * plays a track when it is tapped, and offers track info, cancel and delete on a long press.
 */
public class AudioplayerActivity extends AppCompatActivity {
  private static final String TAG = "AudioplayerActivity";

  /**
   * The audio cache file that holds the app's tracks.
   */
  static final String CACHE_FILE_NAME = "audio_cache";

  /**
   * The setting that holds the tracks' base URL; its default is R.string.playlist_base_url.
   */
  static final String PREF_BASE_URL = "playlist_base_url";

  /**
   * The setting of CustomCheckboxPreference in res/xml/preferences.xml.
   */
  static final String PREF_PLAY_WHEN_DOWNLOADED = "play_when_downloaded";

  /**
   * Prefix of the cache broadcast actions; onCreate appends each action name to it, and any of
   * them redraws every row.
   */
  private static final String CACHE_BROADCAST = "com.example.mkiapp.music.AudioCache.broadcast.";

  // The track info that dialog 2 shows, set by the AudioplayerActivity$17 and $18 callbacks.
  String infoTitle = "";
  String infoArtist = "";
  String infoAlbum = "";
  String infoGenre = "";
  String infoComment = "";
  String infoLocation = "";
  boolean infoReady;

  /**
   * The URL of the last track info load that failed with ERROR_CONNECTION or ERROR_NOT_FOUND.
   */
  volatile String trackInfoError;

  /**
   * Backs the adapter; showTracks replaces its contents as a whole and then redraws.
   */
  private final List<AudioItem> tracks = new ArrayList<>();
  private TrackAdapter adapter;
  /**
   * Set when a row builds its context menu and read by onContextItemSelected, so it names the row
   * long-pressed last.
   */
  private AudioItem menuItem;
  /**
   * Null before the binding connects and after disconnect or onDestroy; every use checks for null.
   */
  private CacheController cache;
  /**
   * Written on the loader's thread by readMetadata, and taken and cleared on the UI thread by
   * disconnectClient.
   */
  private volatile MediaMetadataRetriever metadataClient;
  private MediaSession mediaSession;

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // A binder of another type leaves the controller null, so the rows keep showing no status.
      if (binder instanceof AudioCacheServiceSelector) {
        cache = ((AudioCacheServiceSelector<?>) binder).getController();
        // Rows bound before the connection showed an empty status, so all rows are redrawn once
        // the key is set.
        cache.setCurrentKey(CACHE_FILE_NAME);
        adapter.notifyDataSetChanged();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only called when the connection is lost; unbinding does not call it, which is why
      // onDestroy clears the field itself.
      cache = null;
    }
  };

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // No saved playlist could be loaded, so it is built from the app's resources instead; LOADED
      // and EXPANDED read the current playlist rather than the intent.
      if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
        expandPlaylist();
      } else {
        showTracks(PlaylistManager.getCurrentPlaylist());
      }
    }
  };

  private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The intent's track is not examined, so every row is rebound.
      adapter.notifyDataSetChanged();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_audioplayer);
    RecyclerView trackList = findViewById(R.id.track_list);
    trackList.setLayoutManager(new ColumnGridLayoutManager(this,
        getResources().getInteger(R.integer.track_columns)));
    adapter = new TrackAdapter();
    trackList.setAdapter(adapter);

    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter playlistFilter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    playlistFilter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    playlistFilter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    IntentFilter cacheFilter = new IntentFilter();
    for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING",
        "DOWNLOADED", "DELETED", "LOADED", "ERROR"}) {
      cacheFilter.addAction(CACHE_BROADCAST + action);
    }
    cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

    // Binding and loading run in parallel; rows shown before the binding connects have an empty
    // status until the connection redraws them.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file_name)));
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
    broadcastManager.unregisterReceiver(playlistReceiver);
    broadcastManager.unregisterReceiver(cacheReceiver);
    // Unbinding does not call onServiceDisconnected, so the controller is cleared by hand right
    // after.
    unbindService(cacheConnection);
    cache = null;
    // Releases a retriever that a track info load may still hold.
    disconnectClient();
    if (mediaSession != null) {
      mediaSession.release();
      mediaSession = null;
    }
    super.onDestroy();
  }

  /**
   * Makes the compressed playlist from the app's resources current and has PlaylistManager
   * expand it and save it.
   */
  private void expandPlaylist() {
    Playlist compressed = new Playlist(getString(R.string.playlist_id),
        getString(R.string.playlist_name));
    // The base URL setting falls back to the resource default when it was never set.
    compressed.baseUrl = PreferenceManager.getDefaultSharedPreferences(this)
        .getString(PREF_BASE_URL, getString(R.string.playlist_base_url));
    compressed.fileExtension = getString(R.string.playlist_file_extension);
    compressed.defaultType = getString(R.string.playlist_default_type);
    // The expand intent carries only resource ids and the file name, not the playlist, so the
    // compressed playlist is made current first.
    PlaylistManager.setCurrentPlaylist(compressed);
    startService(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
        .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
        .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
        .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
        .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_types)
        .putExtra(PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file_name))
        .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
  }

  private void showTracks(Playlist playlist) {
    tracks.clear();
    // A null playlist leaves the list empty.
    if (playlist != null) {
      tracks.addAll(playlist.tracks);
    }
    adapter.notifyDataSetChanged();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_settings) {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Track info needs no connected controller; cancel and delete do, and show the not-connected
    // toast without one.
    if (id == R.id.action_track_info) {
      showTrackInfo(menuItem);
    } else if (cache == null) {
      Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
    } else if (id == R.id.action_cancel_download) {
      cache.cancelDownload(menuItem.location);
    } else if (id == R.id.action_delete_from_cache) {
      cache.deleteCached(menuItem.location);
    } else {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Plays a cached track, and downloads one that isn't cached.
   */
  void onTrackSelected(AudioItem item) {
    // hasFile reads only the item's cached flag, so a file removed from disk still counts as
    // cached here.
    if (cache == null) {
      Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
    } else if (cache.hasFile(item.location)) {
      startService(AudioService.createPlayIntent(this, CACHE_FILE_NAME, item.location));
    } else {
      boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
          PREF_PLAY_WHEN_DOWNLOADED, getResources().getBoolean(R.bool.play_when_downloaded_default));
      // The URL's hash is the request code, so each track gets its own PendingIntent and
      // FLAG_UPDATE_CURRENT refreshes it when the same track is tapped again; with autoplay off,
      // null is passed.
      PendingIntent onDownloaded = autoplay ? PendingIntent.getService(this,
          item.location.hashCode(),
          AudioService.createPlayIntent(this, CACHE_FILE_NAME, item.location),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;
      cache.enqueueDownload(item.location, false, autoplay, onDownloaded);
    }
  }

  /**
   * Shows dialog 3 while a TrackInfoLoader resolves the track; the AudioplayerActivity$16 callback
   * hands the result on to onTrackInfoLoaded.
   */
  void showTrackInfo(AudioItem item) {
    // The progress dialog is shown before the loader thread starts, so it is up whichever way the
    // load ends.
    showDialog(3);
    new TrackInfoLoader(cache, item, new AudioplayerActivity$16(this, item)).start();
  }

  /**
   * Called on the loader's thread. Reads the track's metadata there, then goes on on the UI thread:
   * to $17 with the metadata, to $18 when the track has none that can be read, and to $19 when
   * there is no track info.
   */
  void onTrackInfoLoaded(AudioItem item, TrackInfo info) {
    // No track info at all goes to $19, before any retriever is created.
    if (info == null) {
      runOnUiThread(new AudioplayerActivity$19(this));
      return;
    }
    TrackMetadata metadata = readMetadata(info);
    if (metadata == null) {
      runOnUiThread(new AudioplayerActivity$18(this, item));
    } else {
      runOnUiThread(() -> new AudioplayerActivity$17(this, item).onMetadata(metadata));
    }
  }

  private TrackMetadata readMetadata(TrackInfo info) {
    // Stored before setDataSource so disconnectClient can release it even while it is still
    // connecting to a remote source.
    MediaMetadataRetriever client = new MediaMetadataRetriever();
    metadataClient = client;
    try {
      // A cached track is a local file path; any other location is treated as a network URL and
      // opened with an empty header map.
      if (info.cached) {
        client.setDataSource(info.location);
      } else {
        client.setDataSource(info.location, new HashMap<String, String>());
      }
    } catch (RuntimeException e) {
      // setDataSource reports an unreadable or unreachable source with a RuntimeException, which
      // ends in the no-metadata branch.
      Log.w(TAG, "No metadata in " + info.location, e);
      return null;
    }
    String title = client.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    String artist = client.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    String album = client.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    String genre = client.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    // Null only when all four keys are missing; otherwise each missing one becomes "", e.g. title
    // "X" alone gives ("X", "", "", "").
    if (title == null && artist == null && album == null && genre == null) {
      return null;
    }
    return new TrackMetadata(text(title), text(artist), text(album), text(genre));
  }

  private static String text(String value) {
    return value == null ? "" : value;
  }

  /**
   * Releases the metadata retriever that the last track info load connected to its source.
   */
  void disconnectClient() {
    // Taken and cleared before releasing, so a second call finds null and releases nothing twice.
    MediaMetadataRetriever client = metadataClient;
    metadataClient = null;
    if (client != null) {
      try {
        client.release();
      } catch (IOException e) {
        Log.w(TAG, "Unable to release the metadata retriever", e);
      }
    }
  }

  /**
   * When the track shown is a video, hands it to the platform's full-screen viewer, if there is
   * one.
   */
  void launchFullVideoActivity() {
    // The MIME type comes from the extension of infoLocation, e.g. a location ending in ".mp4"
    // gives "video/mp4"; audio or an unknown extension does nothing.
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        MimeTypeMap.getFileExtensionFromUrl(infoLocation));
    if (type != null && type.startsWith("video/")) {
      Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(infoLocation), type);
      // Without a matching activity startActivity would throw ActivityNotFoundException, so the
      // view is skipped instead.
      if (view.resolveActivity(getPackageManager()) != null) {
        startActivity(view);
      }
    }
  }

  /**
   * Registers this activity as the one that the app's media session opens.
   */
  void registerMediaSessionIntent() {
    // The session is created once and reused; onDestroy releases it.
    if (mediaSession == null) {
      mediaSession = new MediaSession(this, TAG);
    }
    mediaSession.setSessionActivity(PendingIntent.getActivity(this, 0,
        new Intent(this, AudioplayerActivity.class), PendingIntent.FLAG_IMMUTABLE));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // The activity creates each dialog id once and reuses it on later showDialog calls.
    if (id == 3) {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.loading_track_info));
      progress.setIndeterminate(true);
      return progress;
    }
    if (id == 2) {
      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info)
          .setMessage(infoText())
          .setPositiveButton(android.R.string.ok, null)
          .create();
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // onCreateDialog ran only for the first showing, so the message is refreshed here with the
    // latest track info each time.
    if (id == 2) {
      ((AlertDialog) dialog).setMessage(infoText());
    }
  }

  private String infoText() {
    return getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre,
        infoComment, infoLocation);
  }

  private String statusText(AudioItem item) {
    if (cache == null) {
      return "";
    }
    // A set cached flag wins over the stored status, so an item flagged as having a file shows
    // DOWNLOADED.
    CacheItem.Status status = cache.hasFile(item.location)
        ? CacheItem.Status.DOWNLOADED : cache.getCacheItem(item.location).status;
    // Indexed by the enum's ordinal, so the cache_statuses array must list its strings in the
    // order Status declares its constants.
    return getResources().getStringArray(R.array.cache_statuses)[status.ordinal()];
  }

  static final class TrackHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView status;

    TrackHolder(View view) {
      super(view);
      title = view.findViewById(R.id.track_title);
      status = view.findViewById(R.id.track_status);
    }
  }

  private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new TrackHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
      AudioItem item = tracks.get(position);
      holder.title.setText(item.title);
      holder.status.setText(statusText(item));
      // Holders are recycled, so both listeners are set on every bind to capture the item now at
      // this position.
      holder.itemView.setOnClickListener(view -> onTrackSelected(item));
      holder.itemView.setOnCreateContextMenuListener((menu, view, info) -> {
        // Records which track the menu is for before inflating it, since the menu's item ids don't
        // identify the row.
        menuItem = item;
        getMenuInflater().inflate(R.menu.track, menu);
      });
    }

    @Override
    public int getItemCount() {
      return tracks.size();
    }
  }
}
