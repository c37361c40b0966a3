package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Where a track was found: the file in the audio cache, or else its URL.
 */
public class TrackInfo {
  public final String location;
  public final boolean cached;

  public TrackInfo(String location, boolean cached) {
    this.location = location;
    this.cached = cached;
  }
}
