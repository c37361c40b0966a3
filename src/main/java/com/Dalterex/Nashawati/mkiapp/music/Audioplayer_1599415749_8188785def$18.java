package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Fallback with no metadata: only the title and location come from the item, and the rest is
 * blank.
 */
final class Audioplayer_1599415749_8188785def$18 implements Runnable {
	
	final Audioplayer_1599415749_8188785def outer;
	final AudioItem item;
	
	Audioplayer_1599415749_8188785def$18(final Audioplayer_1599415749_8188785def activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1599415749_8188785def.access$5300(outer);
		Audioplayer_1599415749_8188785def.access$5500(outer);
		outer.infoTitle = this.item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = this.item.location;
		Audioplayer_1599415749_8188785def.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
