package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Bound to one AudioItem. Track info is passed to the owner together with that item; errors only
 * store a message.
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
    public final void onError(String s, int i)
    {
        // only these error codes keep the message
        if (i == -3 || i == -1) {
            // Other codes leave any earlier trackInfoError unchanged.
            owner.trackInfoError = s;
        }
    }
	
	final AudioplayerActivity owner;

	final AudioItem item;
}
