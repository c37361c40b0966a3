/*
 * Drives PlaylistManager's intents through loading, expanding, saving and cancelling, and checks
 * the broadcasts it sends and the status it keeps. setUp clears the static current playlist,
 * registers a receiver for five broadcast actions, creates the service and takes its worker looper
 * by reflection. run() clears the recorded broadcasts, passes each intent to onStartCommand, idles
 * the worker so the intents are handled, then idles the main looper so the broadcasts arrive.
 * assertBroadcasts checks the actions in order, and assertStatus checks the last broadcast's
 * status against the one getSavedStatus returns. The current playlist is static, so setUp and
 * tearDown both reset it.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives the running PlaylistManager: each intent goes through onStartCommand, the service's
 * worker looper is idled so onHandleIntent has run, then the main looper is idled so the local
 * broadcasts are delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * The tests read the playlist file name and the resource arrays through this context.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private final Resources res = context.getResources();
  private final String file = res.getString(R.string.playlist_file_name);
  /**
   * Filled when the main looper is idled; run() clears it before each batch of intents.
   */
  private final List<Intent> received = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      received.add(intent);
    }
  };
  private PlaylistManager service;
  private Looper worker;
  /**
   * Raised for every onStartCommand call, so start ids are never reused.
   */
  private int startId;

  @Before
  public void setUp() {
    // Cleared before the service exists, so no earlier test's playlist leaks in.
    PlaylistManager.setCurrentPlaylist(null);
    IntentFilter filter = new IntentFilter();
    filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    filter.addAction(PlaylistManager.BROADCAST_ERROR);
    // Broadcasts carrying the default category match only if the filter lists it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    // Only created; every intent is passed to onStartCommand by hand.
    service = Robolectric.buildService(PlaylistManager.class).create().get();
    // The worker looper is the private mServiceLooper field, which lets the test pause and idle
    // it.
    worker = ReflectionHelpers.getField(service, "mServiceLooper");
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    PlaylistManager.setCurrentPlaylist(null);
  }

  @Test
  public void loadMissingThenExpandAndSaveThenLoadTheSavedTracks() {
    // No file has been written yet, so the load reports NOT_LOADED with status NOT_FOUND.
    assertBroadcasts(run(PlaylistManager.createLoadIntent(context, file)),
        PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    assertStatus(PlaylistStatus.NOT_FOUND);

    // The compressed main playlist, as the app sets it before expanding.
    Playlist compressed = new Playlist(res.getString(R.string.playlist_id),
        res.getString(R.string.playlist_name));
    compressed.baseUrl = res.getString(R.string.playlist_base_url);
    compressed.fileExtension = res.getString(R.string.playlist_file_extension);
    compressed.defaultType = res.getString(R.string.playlist_default_type);
    PlaylistManager.setCurrentPlaylist(compressed);
    // The resource arrays supply the files, titles, descriptions and types, and
    // EXTRA_SAVE_AFTER_EXPANDING asks for a save to the named file.
    Intent expand = intent(PlaylistManager.ACTION_EXPAND)
        .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
        .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
        .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
        .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_types)
        .putExtra(PlaylistManager.EXTRA_FILENAME, file)
        .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    // One intent yields two broadcasts, EXPANDED then SAVED.
    assertBroadcasts(run(expand),
        PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    assertTrue(new File(context.getFilesDir(), file).exists());
    Playlist expanded = PlaylistManager.getCurrentPlaylist();
    assertEquals(Arrays.asList(res.getStringArray(R.array.playlist_titles)), titles(expanded));
    // The expanded playlist is the same object the audio service plays, not a copy.
    assertSame("the audio service plays the expanded tracks", expanded, AudioService.playlist);

    // Cleared so the next load must read the tracks back from the saved file.
    PlaylistManager.setCurrentPlaylist(null);
    assertBroadcasts(run(PlaylistManager.createLoadIntent(context, file)),
        PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    assertEquals(PlaylistStatus.FRESH, PlaylistManager.getSavedStatus(service));
    // Tracks are compared by title, location, description and type.
    assertEquals(tracks(expanded), tracks(PlaylistManager.getCurrentPlaylist()));
  }

  @Test
  public void loadOfAFileOlderThanTheDefaultMaxAgeIsStale() throws Exception {
    new Playlist.PlaylistLoader(new Playlist("main", "Old")).write(context, file);
    JSONObject json;
    try (InputStream in = context.openFileInput(file)) {
      json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    // Moves the saved time back 25 hours, 90,000,000 ms, past the 24-hour default; the 1000L keeps
    // the product in long arithmetic.
    json.put("timestamp", json.getLong("timestamp") - 25 * 3600 * 1000L);
    try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
      out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }
    // No max-age extra: the 24-hour default applies.
    assertBroadcasts(run(intent(PlaylistManager.ACTION_LOAD)
        .putExtra(PlaylistManager.EXTRA_FILENAME, file)),
        PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    assertStatus(PlaylistStatus.STALE);
  }

  @Test
  public void expandWithoutACurrentPlaylistFails() {
    // setUp cleared the current playlist, so there is nothing to expand.
    assertBroadcasts(run(intent(PlaylistManager.ACTION_EXPAND)), PlaylistManager.BROADCAST_ERROR);
    assertStatus(PlaylistStatus.ERROR_EXPANDING);
  }

  @Test
  public void saveWithoutAPlaylistOrWithoutANameFails() {
    // No current playlist is set, so the save fails even though a file name is given.
    assertBroadcasts(run(intent(PlaylistManager.ACTION_SAVE)
        .putExtra(PlaylistManager.EXTRA_FILENAME, file)), PlaylistManager.BROADCAST_ERROR);
    assertStatus(PlaylistStatus.ERROR_SAVING);

    PlaylistManager.setCurrentPlaylist(new Playlist("main", "Unnamed file"));
    // This time a playlist is set but there is no EXTRA_FILENAME.
    assertBroadcasts(run(intent(PlaylistManager.ACTION_SAVE)), PlaylistManager.BROADCAST_ERROR);
    assertStatus(PlaylistStatus.ERROR_SAVING);
    // Neither failed save wrote the file.
    assertFalse(new File(context.getFilesDir(), file).exists());
  }

  @Test
  public void cancelDuringALoadReportsCancelledLoading() throws Exception {
    new Playlist.PlaylistLoader(new Playlist("main", "Saved")).write(context, file);
    // The worker is held, so CANCEL reaches onStartCommand while the LOAD is still queued.
    shadowOf(worker).pause();
    service.onStartCommand(PlaylistManager.createLoadIntent(context, file), 0, ++startId);
    service.onStartCommand(intent(PlaylistManager.ACTION_CANCEL), 0, ++startId);
    shadowOf(worker).unPause();
    // run() with no intents only idles the loopers; the cancelled load sends a single ERROR.
    assertBroadcasts(run(), PlaylistManager.BROADCAST_ERROR);
    assertStatus(PlaylistStatus.CANCELLED_LOADING);
    // The cancelled load leaves no current playlist.
    assertNull(PlaylistManager.getCurrentPlaylist());
  }

  private Intent intent(String action) {
    // An explicit intent aimed at PlaylistManager.
    return new Intent(action, null, context, PlaylistManager.class);
  }

  /**
   * Starts the intents, waits for the worker to handle them, delivers the broadcasts and returns
   * those received.
   */
  private List<Intent> run(Intent... intents) {
    // Cleared first, so the returned list holds only this batch's broadcasts; it is the same list
    // object, so the next run empties it too.
    received.clear();
    for (Intent intent : intents) {
      service.onStartCommand(intent, 0, ++startId);
    }
    // The worker is idled before the main looper, because the broadcasts are only sent once the
    // intents have been handled.
    shadowOf(worker).idle();
    shadowOf(Looper.getMainLooper()).idle();
    return received;
  }

  private static void assertBroadcasts(List<Intent> broadcasts, String... actions) {
    List<String> got = new ArrayList<>();
    for (Intent broadcast : broadcasts) {
      got.add(broadcast.getAction());
    }
    // Checks both the order and the count of the broadcasts.
    assertEquals(Arrays.asList(actions), got);
  }

  /**
   * Checks the status carried by the last broadcast and the one kept in shared preferences.
   */
  private void assertStatus(PlaylistStatus status) {
    // Reads the last broadcast received, which must carry the status's name under EXTRA_STATUS.
    assertEquals(status.name(),
        received.get(received.size() - 1).getStringExtra(PlaylistManager.EXTRA_STATUS));
    assertEquals(status, PlaylistManager.getSavedStatus(service));
  }

  private static List<String> titles(Playlist playlist) {
    List<String> titles = new ArrayList<>();
    for (AudioItem item : playlist.tracks) {
      titles.add(item.title);
    }
    return titles;
  }

  private static List<String> tracks(Playlist playlist) {
    List<String> tracks = new ArrayList<>();
    for (AudioItem item : playlist.tracks) {
      tracks.add(item.title + "|" + item.location + "|" + item.description + "|" + item.type);
    }
    return tracks;
  }
}
