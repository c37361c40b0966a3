package com.Dalterex.Nashawati.mkiapp.music;

/**
 * The tags read from a track's file or stream.
 */
public class TrackMetadata {
  public final String title;
  public final String artist;
  public final String album;
  public final String genre;

  public TrackMetadata(String title, String artist, String album, String genre) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.genre = genre;
  }
}
