package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Receives track info results for one item.
 */
final class Audioplayer_1599415748_a033b2275f$16
  implements TrackInfoLoader.Listener
{
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1599415748_a033b2275f$16(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    this.outer.onTrackInfoLoaded(this.item, trackInfo);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only these two codes record the URL in trackInfoError; any other code is ignored, and the
    // previous value stays in place.
    if ((code == TrackInfoLoader.ERROR_CONNECTION) || (code == TrackInfoLoader.ERROR_NOT_FOUND))
      this.outer.trackInfoError = url;
  }
}
