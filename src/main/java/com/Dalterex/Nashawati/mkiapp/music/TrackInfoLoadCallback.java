/*
 * Listener that forwards loaded track info, together with the AudioItem it was built for, to the
 * activity's onTrackInfoLoaded. On error it records the URL in trackInfoError only for connection
 * and not-found statuses; any other status is ignored.
 */
package com.Dalterex.Nashawati.mkiapp.music;

/**
 * A callback to handle results from {@link TrackInfoLoader}.
 *
 */
final class TrackInfoLoadCallback implements TrackInfoLoader.Listener {


    private final AudioplayerActivity owner;
    private final AudioItem item;

    TrackInfoLoadCallback(AudioplayerActivity activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        owner.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onError(String url, int status) {
        // Any other status leaves trackInfoError unchanged.
        if (status == TrackInfoLoader.ERROR_CONNECTION ||
                status == TrackInfoLoader.ERROR_NOT_FOUND) {
            owner.trackInfoError = url;
        }
    }
}
