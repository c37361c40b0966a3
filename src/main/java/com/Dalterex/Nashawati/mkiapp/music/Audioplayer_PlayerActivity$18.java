package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Shows track info for item with only the title and path known.
 */
final class Audioplayer_PlayerActivity$18  implements Runnable {
	Audioplayer_PlayerActivity$18(Audioplayer_PlayerActivity  audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		Audioplayer_PlayerActivity.access$5300(this.audioplayer);
		// Unlike the metadata callback, access$5500 runs here before the fields are filled.
		Audioplayer_PlayerActivity.access$5500(this.audioplayer);
		this.audioplayer.trackInfoTitle = this.item.title;
		this.audioplayer.trackInfoArtist = "";
		this.audioplayer.trackInfoAlbum = "";
		this.audioplayer.trackInfoGenre = "";
		this.audioplayer.trackInfoComment = "";
		this.audioplayer.trackInfoPath = this.item.path;
		Audioplayer_PlayerActivity.access$5100(this.audioplayer);
		this.audioplayer.trackInfoShown = true;
		this.audioplayer.showDialog(2);
	}

	final Audioplayer_PlayerActivity audioplayer;
	final AudioItem item;
}
