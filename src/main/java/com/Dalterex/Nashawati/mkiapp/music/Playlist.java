/*
 * Holds a playlist's details and tracks, with two helpers that build one. PlaylistExpander makes a
 * Playlist from the compressed details plus per-track arrays. PlaylistLoader saves one as JSON in
 * an app-private file, with the time of writing, and reads it back. Each helper keeps a volatile
 * state that another thread may set to CANCELLED; that stops its loop, and a later result never
 * overwrites it. A loader made without a playlist gives null from toPlaylist until a read
 * succeeds.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A compressed playlist holds only the details that its expander needs
 * to make the tracks (base URL, file extension, default type); an expanded one holds the tracks.
 */
public class Playlist {
  public String id;
  public String name;
  public String baseUrl;
  public String fileExtension;
  public String imageUrl;
  public String defaultType;
  public String description;
  public String author;
  public String category;
  public String fileName;
  /**
   * Filled in place by PlaylistLoader.fromJson and PlaylistExpander.expand; final, so the list
   * object itself is never replaced.
   */
  public final List<AudioItem> tracks = new ArrayList<>();

  public Playlist(String id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * Writes a playlist to the app's private file of the given name, with the time of writing, and
   * reads it back. A CANCELLED state set from another thread stops a read between lines.
   */
  public static class PlaylistLoader {
    public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Volatile because a cancel means another thread setting this field to CANCELLED while read
     * runs; read checks it before appending each line.
     */
    public volatile LoadState state = LoadState.PENDING;

    /**
     * When the file was written, in wall-clock milliseconds.
     */
    public long timestamp;

    /**
     * Given by the constructor for write and replaced by read; null when made with the no-argument
     * constructor and not yet read.
     */
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isPending() {
      return state == LoadState.PENDING;
    }

    public boolean isRunning() {
      return state == LoadState.RUNNING;
    }

    public boolean hasFailed() {
      return state == LoadState.FAILED;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    /**
     * Leaves CANCELLED in place, so a cancel that arrives during a read or write is not turned
     * into DONE or FAILED when the work ends.
     */
    private void finish(LoadState result) {
      if (state != LoadState.CANCELLED) {
        state = result;
      }
    }

    /**
     * @throws FileNotFoundException when there is no such file.
     * @throws IOException when the file can't be read or parsed.
     */
    public void read(Context context, String fileName) throws IOException {
      // Setting RUNNING replaces any earlier state, CANCELLED included, so only a cancel made
      // after read starts takes effect.
      state = LoadState.RUNNING;
      StringBuilder text = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          context.openFileInput(fileName), StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // A cancelled read returns quietly: no exception, the playlist and timestamp stay as
          // they were, and state stays CANCELLED.
          if (isCancelled()) {
            return;
          }
          text.append(line).append('\n');
        }
        JSONObject json = new JSONObject(text.toString());
        // getLong throws when the key is missing or not a number, so a file without a timestamp
        // ends as FAILED with an IOException.
        timestamp = json.getLong("timestamp");
        playlist = fromJson(json);
        finish(LoadState.DONE);
      } catch (JSONException e) {
        finish(LoadState.FAILED);
        throw new IOException("Unreadable playlist file " + fileName, e);
      } catch (IOException e) {
        finish(LoadState.FAILED);
        throw e;
      }
    }

    /**
     * The playlist that was read, or the one this loader was made with.
     */
    public Playlist toPlaylist(Context context) {
      return playlist;
    }

    public void write(Context context, String fileName) throws IOException {
      state = LoadState.RUNNING;
      try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
        timestamp = System.currentTimeMillis();
        JSONObject json = toJson(playlist);
        json.put("timestamp", timestamp);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        finish(LoadState.DONE);
      } catch (JSONException e) {
        finish(LoadState.FAILED);
        throw new IOException("Unwritable playlist " + playlist.id, e);
      } catch (IOException e) {
        finish(LoadState.FAILED);
        throw e;
      }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
      // JSONObject.put with a null value removes the key instead of storing null, so a null field
      // is absent from the file, and fromJson's optString(…, null) turns it back into null.
      JSONObject json = new JSONObject()
          .put("id", playlist.id)
          .put("name", playlist.name)
          .put("baseUrl", playlist.baseUrl)
          .put("fileExtension", playlist.fileExtension)
          .put("imageUrl", playlist.imageUrl)
          .put("defaultType", playlist.defaultType)
          .put("description", playlist.description)
          .put("author", playlist.author)
          .put("category", playlist.category)
          .put("fileName", playlist.fileName);
      JSONArray tracks = new JSONArray();
      for (AudioItem item : playlist.tracks) {
        tracks.put(new JSONObject()
            .put("title", item.title)
            .put("location", item.location)
            .put("description", item.description)
            .put("type", item.type));
      }
      return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      // The id, the tracks array and each track's location are required: getString and
      // getJSONArray throw when they are missing, which fails the whole read. Every other field is
      // optional.
      Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
      playlist.baseUrl = json.optString("baseUrl", null);
      playlist.fileExtension = json.optString("fileExtension", null);
      playlist.imageUrl = json.optString("imageUrl", null);
      playlist.defaultType = json.optString("defaultType", null);
      playlist.description = json.optString("description", null);
      playlist.author = json.optString("author", null);
      playlist.category = json.optString("category", null);
      playlist.fileName = json.optString("fileName", null);
      JSONArray tracks = json.getJSONArray("tracks");
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject track = tracks.getJSONObject(i);
        playlist.tracks.add(new AudioItem(track.optString("title", null),
            track.getString("location"), track.optString("description", null),
            track.optString("type", null)));
      }
      return playlist;
    }
  }

  /**
   * Turns a compressed playlist and four parallel arrays (file names, titles, descriptions, track
   * types) into the full playlist. Each track's location is baseUrl + file name + fileExtension,
   * and an empty type takes defaultType.
   */
  public static class PlaylistExpander {
    private enum State { PENDING, RUNNING, DONE, CANCELLED }

    public final String id;
    public String name;
    public String baseUrl;
    public String fileExtension;
    public String imageUrl;
    public String defaultType;
    public String description;
    public String author;
    public String category;
    public String fileName;

    private volatile State state = State.PENDING;
    private Playlist playlist;

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * Copies this expander's public fields as they are at the call, so they must be set first.
     * Example: baseUrl "a/", file "b" and fileExtension ".ogg" give the location "a/b.ogg"; a null
     * baseUrl or extension counts as empty.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      state = State.RUNNING;
      Playlist expanded = new Playlist(id, name);
      expanded.baseUrl = baseUrl;
      expanded.fileExtension = fileExtension;
      expanded.imageUrl = imageUrl;
      expanded.defaultType = defaultType;
      expanded.description = description;
      expanded.author = author;
      expanded.category = category;
      expanded.fileName = fileName;
      // files sets the track count and the other arrays may be shorter. A missing title falls back
      // to the file name, a missing description to "", and a missing or empty type to defaultType.
      for (int i = 0; i < files.length; i++) {
        if (isCancelled()) {
          // Returning here leaves playlist unset, so getPlaylist keeps its earlier value, null on
          // a first run.
          return this;
        }
        String type = i < types.length ? types[i] : "";
        expanded.tracks.add(new AudioItem(i < titles.length ? titles[i] : files[i],
            text(baseUrl) + files[i] + text(fileExtension),
            i < descriptions.length ? descriptions[i] : "",
            type == null || type.isEmpty() ? defaultType : type));
      }
      playlist = expanded;
      // A cancel that lands after the loop still wins: the playlist is kept, but state stays
      // CANCELLED.
      if (!isCancelled()) {
        state = State.DONE;
      }
      return this;
    }

    private static String text(String value) {
      return value == null ? "" : value;
    }

    /**
     * The expanded playlist, or null before expand() has finished.
     */
    public Playlist getPlaylist() {
      return playlist;
    }

    public void cancel() {
      state = State.CANCELLED;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }
  }
}
