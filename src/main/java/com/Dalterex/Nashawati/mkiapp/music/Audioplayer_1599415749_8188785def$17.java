/*
 * Callback that, once track metadata arrives, fills the outer activity's info fields from the item
 * and the metadata, launches the full video activity, marks the info ready and swaps dialog 3 for
 * dialog 2.
 */
package com.Dalterex.Nashawati.mkiapp.music;

final class Audioplayer_1599415749_8188785def$17 implements MetadataCallback {
	
	final AudioplayerActivity outer;
	final AudioItem item;
	
	Audioplayer_1599415749_8188785def$17(final AudioplayerActivity activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
			outer.removeDialog(3);
			outer.disconnectClient();
			outer.infoTitle = this.item.title;
			if (metadata != null)
			{
				outer.infoArtist = metadata.artist;
				outer.infoAlbum = metadata.album;
				outer.infoGenre = metadata.genre;
			}
			else {
				// Missing metadata leaves artist, album and genre empty rather than null.
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoComment = "";
			outer.infoLocation = this.item.location;
			outer.launchFullVideoActivity();
			outer.infoReady = true;
			outer.registerMediaSessionIntent();
			outer.showDialog(2);
	}
}
