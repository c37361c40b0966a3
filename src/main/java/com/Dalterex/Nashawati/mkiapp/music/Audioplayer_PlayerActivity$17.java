/*
 * Metadata callback for one item: closes dialog 3, disconnects the client, fills the activity's
 * info fields from the item and the metadata, then marks the info ready and shows dialog 2.
 */
package com.Dalterex.Nashawati.mkiapp.music;

final class Audioplayer_PlayerActivity$17
	implements MetadataCallback {

	Audioplayer_PlayerActivity$17(AudioplayerActivity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}


	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.audioplayer.removeDialog(3);
		this.audioplayer.disconnectClient();
		this.audioplayer.infoTitle = this.item.title;
		// Null metadata leaves artist, album and genre as empty strings, never null, for whatever
		// reads them later.
		if (trackMetadata != null) {
			this.audioplayer.infoArtist = trackMetadata.artist;
			this.audioplayer.infoAlbum = trackMetadata.album;
			this.audioplayer.infoGenre = trackMetadata.genre;
		}
		else {
			this.audioplayer.infoArtist = "";
			this.audioplayer.infoAlbum = "";
			this.audioplayer.infoGenre = "";
		}
		this.audioplayer.infoComment = "";
		this.audioplayer.infoLocation = this.item.location;
		this.audioplayer.launchFullVideoActivity();
		// Set only after every info field is filled, and before dialog 2 is shown.
		this.audioplayer.infoReady = true;
		this.audioplayer.registerMediaSessionIntent();
		this.audioplayer.showDialog(2);
	}

	final AudioplayerActivity audioplayer;
	final AudioItem item;
}
