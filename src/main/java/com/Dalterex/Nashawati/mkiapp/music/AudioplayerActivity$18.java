/*
 * A task that fills the activity's track info from the item alone, leaving artist, album, genre
 * and comment blank, after removing dialog 3, disconnecting the client and registering the media
 * session intent, then marks the info ready and shows dialog 2.
 */
package com.Dalterex.Nashawati.mkiapp.music;

final class AudioplayerActivity$18 implements Runnable {

    final private AudioplayerActivity activity;

    /**
     * The item with the track URI to load the meta data from.
     */
    final private AudioItem item;
    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void run() {
      activity.removeDialog(3);
      activity.disconnectClient();
      activity.registerMediaSessionIntent();
      activity.infoTitle = item.title;
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
      activity.infoComment = "";
      activity.infoLocation = item.location;
      activity.launchFullVideoActivity();
      activity.infoReady = true;
      activity.showDialog(2);
    }
  }
