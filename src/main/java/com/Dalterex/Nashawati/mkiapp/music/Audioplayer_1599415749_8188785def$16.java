package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Track info listener.
 */
final class Audioplayer_1599415749_8188785def$16 implements TrackInfoLoader.Listener {

    final Audioplayer_1599415749_8188785def outer;
    final AudioItem item;

    Audioplayer_1599415749_8188785def$16(Audioplayer_1599415749_8188785def activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Audioplayer_1599415749_8188785def.access$3300(outer, item, trackinfo);
    }

    @Override
    public final void onTrackInfoError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message in trackInfoError; other codes are ignored.
        if (i == -3 || i == -1)
        {
            outer.trackInfoError = s;
        }
    }
}
