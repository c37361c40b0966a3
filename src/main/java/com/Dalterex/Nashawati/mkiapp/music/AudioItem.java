package com.Dalterex.Nashawati.mkiapp.music;

/**
 * One track of a playlist: its title and where it is found (a URL, which is also its key in the
 * audio cache).
 */
public class AudioItem {
  public String title;
  public String location;
  public String description;
  public String type;

  public AudioItem(String title, String location, String description, String type) {
    this.title = title;
    this.location = location;
    this.description = description;
    this.type = type;
  }
}
