package com.Dalterex.Nashawati.mkiapp.music;

final class Audioplayer_PlayerActivity$17
	implements MetadataCallback {

	Audioplayer_PlayerActivity$17(Audioplayer_PlayerActivity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}


	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.audioplayer.removeDialog(3);
		Audioplayer_PlayerActivity.access$5300(this.audioplayer);
		this.audioplayer.trackInfoTitle = this.item.title;
		// With no metadata, artist, album and genre are set to empty strings, so values from an
		// earlier track don't linger.
		if (trackMetadata != null) {
			this.audioplayer.trackInfoArtist = trackMetadata.artist;
			this.audioplayer.trackInfoAlbum = trackMetadata.album;
			this.audioplayer.trackInfoGenre = trackMetadata.genre;
		}
		else {
			this.audioplayer.trackInfoArtist = "";
			this.audioplayer.trackInfoAlbum = "";
			this.audioplayer.trackInfoGenre = "";
		}
		this.audioplayer.trackInfoComment = "";
		this.audioplayer.trackInfoPath = this.item.path;
		Audioplayer_PlayerActivity.access$5100(this.audioplayer);
		this.audioplayer.trackInfoShown = true;
		Audioplayer_PlayerActivity.access$5500(this.audioplayer);
		// All the fields are set before showDialog, so the dialog reads this item's values.
		this.audioplayer.showDialog(2);
	}

	final Audioplayer_PlayerActivity audioplayer;
	final AudioItem item;
}
