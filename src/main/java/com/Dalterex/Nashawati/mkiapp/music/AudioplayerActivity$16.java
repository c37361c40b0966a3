package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Passes the loaded track info of an item on to the activity, and remembers
 * the track URI when loading fails for certain reasons.
 */
final class AudioplayerActivity$16 implements TrackInfoLoader.Listener {

    final private AudioplayerActivity activity;

    /**
     * The item with the track URI to load the meta data from.
     */
    final private AudioItem item;
    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    @Override
    public void onLoaded(TrackInfo trackInfo) {
      activity.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public void onError(String trackUri, int failReason) {
      // Only these two fail reasons store the URI on the activity. Any other failure is ignored
      // here.
      if (failReason == TrackInfoLoader.ERROR_CONNECTION
              || failReason == TrackInfoLoader.ERROR_NOT_FOUND) {
        activity.trackInfoError = trackUri;
      }
    }
  }
