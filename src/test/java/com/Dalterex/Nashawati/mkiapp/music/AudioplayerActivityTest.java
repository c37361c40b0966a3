/*
 * Tests AudioplayerActivity under Robolectric, from the first start of the app through track info,
 * downloads, playback and the track grid. start() serves the two known tracks from a local
 * HttpServer, writes its URL into the base-URL preference and sets up the activity. Services and
 * the main looper are driven by hand: the tests call host.runAll after setting up an activity or
 * tapping a track, and waitFor idles the main looper while polling a condition. Track info is
 * checked through the activity's dialogs, toasts and info fields, and metadata comes from
 * ShadowMediaMetadataRetriever keyed by track location. stop() shuts the server and host down and
 * clears the static current playlist, which every test reads through track.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Each test uses its own ServiceHost; stop() calls host.stop after every test.
   */
  private final ServiceHost host = new ServiceHost();
  private HttpServer server;
  private AudioplayerActivity activity;

  /**
   * A server on this machine answers for the tracks that exist, and the base URL setting points
   * at it; then the app starts as the launcher starts it.
   */
  @Before
  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/music/", exchange -> {
      // Only morning_walk.mp3 and evening_tide.mp3 exist; every other path under /music/ gets a
      // 404.
      boolean known = exchange.getRequestURI().getPath().matches("/music/(morning_walk|evening_tide)\\.mp3");
      // A body is sent only for a GET of a known track, so any other request gets headers only.
      boolean body = known && exchange.getRequestMethod().equals("GET");
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // A length of -1 means no body follows; 4 is the length of the four bytes written below.
      exchange.sendResponseHeaders(known ? 200 : 404, body ? 4 : -1);
      if (body) {
        exchange.getResponseBody().write(new byte[] {'I', 'D', '3', 4});
      }
      exchange.close();
    });
    server.start();
    // commit writes the preference before the activity is built, so it sees the local server's
    // URL.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
        AudioplayerActivity.PREF_BASE_URL,
        "http://127.0.0.1:" + server.getAddress().getPort() + "/music/").commit();
    // setup takes the activity through create, start and resume, as a launch would.
    activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
    host.runAll();
  }

  @After
  public void stop() {
    server.stop(0);
    host.stop();
    // The current playlist is static, so it is cleared to keep the next test from seeing this
    // one's tracks.
    PlaylistManager.setCurrentPlaylist(null);
  }

  private AudioItem track(int position) {
    // Reads the static current playlist, so it only works once the activity has loaded or expanded
    // it.
    return PlaylistManager.getCurrentPlaylist().tracks.get(position);
  }

  private void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 1000 passes of 10 ms, about ten seconds; the final assert fails if the condition
    // still does not hold.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void firstStartExpandsAndSavesThePlaylistAndListsItsTracks() {
    RecyclerView list = activity.findViewById(R.id.track_list);
    String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
    // The list shows one row per title in the playlist resource.
    assertEquals(titles.length, list.getAdapter().getItemCount());
    TextView title = list.getChildAt(0).findViewById(R.id.track_title);
    assertEquals(titles[0], title.getText().toString());
    assertTrue(app.getFileStreamPath(app.getString(R.string.playlist_file_name)).exists());
    // Locations are built from the base-URL preference, so they point at the local server.
    assertTrue(track(0).location.endsWith("/music/morning_walk.mp3"));
  }

  @Test
  public void trackInfoShowsTheMetadataOfTheTrack() throws InterruptedException {
    AudioItem item = track(0);
    // The shadow returns this metadata for a data source equal to the track's location.
    ShadowMediaMetadataRetriever.addMetadata(item.location,
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
    ShadowMediaMetadataRetriever.addMetadata(item.location,
        MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
    ShadowMediaMetadataRetriever.addMetadata(item.location,
        MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");

    activity.showTrackInfo(item);
    // Dialog 3 is showing as soon as showTrackInfo returns, before the metadata has been read.
    assertTrue(shadowOf(activity).getDialogById(3).isShowing());
    waitFor(() -> shadowOf(activity).getDialogById(2) != null);

    AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
    assertTrue(info.isShowing());
    // The message is the track_info_text string filled in with the title, the three tags and the
    // location.
    assertEquals(app.getString(R.string.track_info_text, item.title, "Ann Lee", "Dawn", "Folk",
        "", item.location), shadowOf(info).getMessage().toString());
    assertTrue(activity.infoReady);
    // Dialog 3 is gone once dialog 2 is shown.
    assertNull(shadowOf(activity).getDialogById(3));
  }

  @Test
  public void trackInfoWithoutMetadataBlanksTheTags() throws InterruptedException {
    // Set beforehand so the test proves showTrackInfo overwrites them.
    activity.infoArtist = "Earlier artist";
    activity.infoAlbum = "Earlier album";
    activity.infoGenre = "Earlier genre";
    activity.showTrackInfo(track(1));
    waitFor(() -> activity.infoReady);

    assertEquals(track(1).title, activity.infoTitle);
    // Joined, they are blank only if none of the three earlier values survived.
    assertEquals("", activity.infoArtist + activity.infoAlbum + activity.infoGenre);
    assertEquals(track(1).location, activity.infoLocation);
    assertTrue(shadowOf(activity).getDialogById(2).isShowing());
  }

  @Test
  public void failedTrackInfoKeepsOnlyTheUrlOfAMissingTrack() throws InterruptedException {
    String unableText = app.getString(R.string.unable_to_get_track_info);
    activity.showTrackInfo(track(2));
    // The third track is expected to be one the server answers with 404, so only a toast is shown.
    waitFor(() -> unableText.equals(ShadowToast.getTextOfLatestToast()));
    // Its URL is kept in trackInfoError.
    assertEquals(track(2).location, activity.trackInfoError);
    assertNull(shadowOf(activity).getDialogById(3));

    ShadowToast.reset();
    activity.trackInfoError = null;
    // A location that is not a URL leaves trackInfoError null and infoReady false.
    activity.showTrackInfo(new AudioItem("Nowhere", "no place at all", "", "audio"));
    waitFor(() -> unableText.equals(ShadowToast.getTextOfLatestToast()));
    assertNull(activity.trackInfoError);
    assertNull(shadowOf(activity).getDialogById(3));
    assertFalse(activity.infoReady);
  }

  @Test
  public void tappingATrackDownloadsItAsTheSettingSays() {
    // A new activity is set up after bindCacheService, replacing the one built in start().
    host.bindCacheService();
    activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
    host.runAll();
    RecyclerView list = activity.findViewById(R.id.track_list);

    list.getChildAt(0).performClick();
    // The first tap starts a FileDownloader for the track's URL, with AUTOPLAY set.
    Intent download = shadowOf(app).getNextStartedService();
    assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
    assertEquals(track(0).location, download.getStringExtra("com.example.mkiapp.music.extra.FROM_URI"));
    assertTrue(download.getBooleanExtra("com.example.mkiapp.music.extra.AUTOPLAY", false));

    shadowOf(activity).clickMenuItem(R.id.action_settings);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    RecyclerView preferences = screen.findViewById(android.support.v7.preference.R.id.recycler_view);
    TextView title = preferences.getChildAt(0).findViewById(android.R.id.title);
    assertEquals(app.getString(R.string.play_when_downloaded), title.getText().toString());
    // The setting's title may wrap to more than one line.
    assertTrue(title.getMaxLines() > 1);
    // Clicking the play_when_downloaded preference changes it before the next tap.
    preferences.getChildAt(0).performClick();

    list.getChildAt(1).performClick();
    download = shadowOf(app).getNextStartedService();
    assertEquals(track(1).location, download.getStringExtra("com.example.mkiapp.music.extra.FROM_URI"));
    // Now AUTOPLAY is false and no AUTOPLAY_INTENT extra is sent.
    assertFalse(download.getBooleanExtra("com.example.mkiapp.music.extra.AUTOPLAY", true));
    assertFalse(download.hasExtra("com.example.mkiapp.music.extra.AUTOPLAY_INTENT"));
  }

  @Test
  public void aDownloadedTrackPlaysWhenDownloadedAndWhenTappedAgain() {
    AudioCacheService cacheService = host.bindCacheService();
    activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
    host.runAll();
    RecyclerView list = activity.findViewById(R.id.track_list);
    String url = track(0).location;

    list.getChildAt(0).performClick();
    String path = cacheService.getFilePath(url);
    // Gives the player a 60-second duration and no preparation delay for the file the download
    // will write.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
        new ShadowMediaPlayer.MediaInfo(60000, 0));
    host.runAll();
    // The cached file holds the server's 4-byte body.
    assertTrue(cacheService.hasFile(url) && new File(path).length() == 4);
    AudioService player = (AudioService) host.service(AudioService.class.getName());
    // Reads the service's private player field by reflection.
    MediaPlayer media = ReflectionHelpers.getField(player, "player");
    assertTrue(media.isPlaying());
    TextView status = list.getChildAt(0).findViewById(R.id.track_status);
    // The row shows the fourth entry of the cache_statuses array.
    assertEquals(app.getResources().getStringArray(R.array.cache_statuses)[3],
        status.getText().toString());

    media.stop();
    list.getChildAt(0).performClick();
    host.runAll();
    // Read again rather than reusing the earlier reference, after the second tap.
    media = ReflectionHelpers.getField(player, "player");
    assertTrue(media.isPlaying());
  }

  /**
   * Lays out the track list twice as wide as the screen: only a large screen fits more columns
   * to it.
   */
  @Test
  public void trackGridFitsItsColumnsToTheScreenOnLargeScreensOnly() {
    // On a normal screen the list keeps one column even when it is twice the screen wide.
    assertEquals(1, columnsOfAListTwiceTheScreenWide(1));
    RuntimeEnvironment.setQualifiers("large");
    // On a large screen two given columns become four once the list is laid out.
    assertEquals(4, columnsOfAListTwiceTheScreenWide(2));
  }

  private int columnsOfAListTwiceTheScreenWide(int givenColumns) {
    // Only created at first, so the span count can be read before any layout.
    ActivityController<AudioplayerActivity> controller =
        Robolectric.buildActivity(AudioplayerActivity.class).create();
    RecyclerView list = controller.get().findViewById(R.id.track_list);
    GridLayoutManager layout = (GridLayoutManager) list.getLayoutManager();
    list.setLayoutParams(new FrameLayout.LayoutParams(
        2 * ScreenUtils.getScreenWidth(controller.get()), 400));
    assertEquals(givenColumns, layout.getSpanCount());
    // Start, resume and visible, followed by an idle of the main looper, run the layout that may
    // change the span count.
    controller.start().resume().visible();
    shadowOf(Looper.getMainLooper()).idle();
    return layout.getSpanCount();
  }
}
