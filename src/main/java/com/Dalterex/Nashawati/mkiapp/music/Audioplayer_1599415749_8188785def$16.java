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
    public final void onError(String url, int code)
    {
        // Only these two error codes keep the URL in trackInfoError; other codes are ignored.
        if (code == TrackInfoLoader.ERROR_CONNECTION || code == TrackInfoLoader.ERROR_NOT_FOUND)
        {
            outer.trackInfoError = url;
        }
    }
}
