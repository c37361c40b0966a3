/*
 * Track-info listener bound to one activity and AudioItem; it passes loaded info for that item to
 * the activity and keeps the URL in trackInfoError only for connection and not-found errors.
 */
package com.Dalterex.Nashawati.mkiapp.music;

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
	public final void onError(String url, int code) {
		// Only these two codes keep the URL in trackInfoError. Other codes are dropped.
		if (code == TrackInfoLoader.ERROR_CONNECTION || code == TrackInfoLoader.ERROR_NOT_FOUND) {
			this.audioplayer.trackInfoError = url;
		}
	}

	final AudioplayerActivity audioplayer;
	final AudioItem item;
}
