package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Bound to one AudioItem. Track info is passed to the owner together with that item; errors only
 * store the URL.
 */
final class Audioplayer_1599415749_d489223a5a$16 implements TrackInfoLoader.Listener {

	Audioplayer_1599415749_d489223a5a$16(AudioplayerActivity audioplayer, AudioItem audioitem) {
		super();
		owner = audioplayer;
		item = audioitem;
	}
	
	@Override
	public final void onLoaded(final TrackInfo info)
    {
        owner.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // only these error codes keep the URL
        if (code == TrackInfoLoader.ERROR_CONNECTION || code == TrackInfoLoader.ERROR_NOT_FOUND) {
            // Other codes leave any earlier trackInfoError unchanged.
            owner.trackInfoError = url;
        }
    }
	
	final AudioplayerActivity owner;

	final AudioItem item;
}
