package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Track info listener.
 */
final class Audioplayer_1599415749_8188785def$16 implements TrackInfoLoader.Listener {

    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1599415749_8188785def$16(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        outer.onTrackInfoLoaded(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message in trackInfoError; other codes are ignored.
        if (i == -3 || i == -1)
        {
            outer.trackInfoError = s;
        }
    }
}
