package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Copies the loaded metadata of an item into the activity and shows the
 * next dialog.
 */
final class AudioplayerActivity$17 implements MetadataCallback {

    final private AudioplayerActivity activity;

    /**
     * The item with the track URI to load the meta data from.
     */
    final private AudioItem item;
    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metaData) {
      // Dialog 3 is removed and the client disconnected before dialog 2 is shown.
      activity.removeDialog(3);
      activity.disconnectClient();
      activity.infoTitle = item.title;
      if (metaData != null) {
        activity.infoArtist = metaData.artist;
        activity.infoAlbum = metaData.album;
        activity.infoGenre = metaData.genre;
      } else {
        // Missing metadata is blanked so values from an earlier track are not kept.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
      }
      activity.infoComment = "";
      activity.infoLocation = item.location;
      activity.launchFullVideoActivity();
      activity.infoReady = true;
      activity.registerMediaSessionIntent();
      activity.showDialog(2);
    }
  }
