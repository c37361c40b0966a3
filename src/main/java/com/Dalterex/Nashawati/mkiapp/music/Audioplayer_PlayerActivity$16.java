package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Passes loaded track info for item on to the activity.
 */
final class Audioplayer_PlayerActivity$16
	implements TrackInfoLoader.Listener {
	Audioplayer_PlayerActivity$16(AudioplayerActivity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		this.audioplayer.onTrackInfoLoaded(this.item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message in trackInfoError. Other codes are dropped.
		if (code == -3 || code == -1) {
			this.audioplayer.trackInfoError = message;
		}
	}

	final AudioplayerActivity audioplayer;
	final AudioItem item;
}
