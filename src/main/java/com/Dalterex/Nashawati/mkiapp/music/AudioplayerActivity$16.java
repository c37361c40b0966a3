package com.Dalterex.Nashawati.mkiapp.music;

final class AudioplayerActivity$16
		implements TrackLoader.LoadListener {
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$16(
			AudioplayerActivity player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(AudioSource result) {
		AudioplayerActivity.access$3300(player, item, result);
	}

	@Override
	public final void onLoadError(String filename, int resultCode) {
		// Only codes -3 and -1 record the file as the last failure; other codes are ignored.
		if (resultCode == -3 || resultCode== -1) {
			player.lastFailedFile = filename;
		}
	}
}
