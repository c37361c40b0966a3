/*
 * Runnable that fills the outer activity's info fields from the item alone, with no metadata, then
 * launches the full video activity and shows dialog 2.
 */
package com.Dalterex.Nashawati.mkiapp.music;

final class Audioplayer_1599415749_8188785def$18 implements Runnable {
	
	final AudioplayerActivity outer;
	final AudioItem item;
	
	Audioplayer_1599415749_8188785def$18(final AudioplayerActivity activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.disconnectClient();
		outer.registerMediaSessionIntent();
		outer.infoTitle = this.item.title;
		// Blank strings take the place of the absent metadata fields.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = this.item.location;
		outer.launchFullVideoActivity();
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
