/*
 * Fallback for one item when no metadata is used: closes dialog 3 and disconnects, then fills the
 * info fields with only the title and location and leaves the rest empty.
 */
package com.Dalterex.Nashawati.mkiapp.music;

final class Audioplayer_PlayerActivity$18  implements Runnable {
	Audioplayer_PlayerActivity$18(AudioplayerActivity  audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		this.audioplayer.disconnectClient();
		// Unlike the metadata callback, registerMediaSessionIntent runs here before the fields are
		// filled.
		this.audioplayer.registerMediaSessionIntent();
		this.audioplayer.infoTitle = this.item.title;
		this.audioplayer.infoArtist = "";
		this.audioplayer.infoAlbum = "";
		this.audioplayer.infoGenre = "";
		this.audioplayer.infoComment = "";
		this.audioplayer.infoLocation = this.item.location;
		this.audioplayer.launchFullVideoActivity();
		// Marked ready only after the fields are filled and before dialog 2 opens.
		this.audioplayer.infoReady = true;
		this.audioplayer.showDialog(2);
	}

	final AudioplayerActivity audioplayer;
	final AudioItem item;
}
