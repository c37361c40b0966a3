package com.Dalterex.Nashawati.mkiapp.music;

/**
 * A callback to handle results from {@link TrackInfoLoader}.
 *
 */
final class TrackInfoLoadCallback implements TrackInfoLoader.Listener {


    private final Audioplayer_1599415749_3460f857e2 owner;
    private final AudioItem item;

    TrackInfoLoadCallback(Audioplayer_1599415749_3460f857e2 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        Audioplayer_1599415749_3460f857e2.access$3300(owner, item, trackInfo);
    }

    @Override
    public final void onTrackInfoStatus(String url, int status) {
        // Only these two status codes store the failing URL on the owner. Every other status is
        // ignored.
        if (status == -3 ||
                status == -1) {
            owner.failedTrackUrl = url;
        }
    }
}
