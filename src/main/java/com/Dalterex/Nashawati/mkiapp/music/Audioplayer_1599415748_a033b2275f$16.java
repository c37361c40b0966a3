package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Receives track info results for one item.
 */
final class Audioplayer_1599415748_a033b2275f$16
  implements TrackInfoLoader.Listener
{
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1599415748_a033b2275f$16(AudioplayerActivity audioplayer_1599415748_a033b2275f, AudioItem audioItem)
  {
    this.outer = audioplayer_1599415748_a033b2275f;
    this.item = audioItem;
  }

  @Override
  public final void onLoaded(TrackInfo paramTrackInfo)
  {
    this.outer.onTrackInfoLoaded(this.item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the message in trackInfoError; any other code is ignored, and
    // the previous value stays in place.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.trackInfoError = paramString;
  }
}
