package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Bound to one AudioItem. Track info is passed to the owner together with that item; errors only
 * store a message.
 */
final class Audioplayer_1599415749_d489223a5a$16 implements TrackInfoLoader.Listener {

	Audioplayer_1599415749_d489223a5a$16(Audioplayer_1599415749_d489223a5a audioplayer, AudioItem audioitem) {
		super();
		owner = audioplayer;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
    {
        Audioplayer_1599415749_d489223a5a.access$3300(owner, item, info);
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
	
	final Audioplayer_1599415749_d489223a5a owner;

	final AudioItem item;
}
