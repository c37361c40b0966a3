package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Fallback without metadata that shows only title and location. Unlike $17, access$5500 runs
 * before the fields are set.
 */
final class Audioplayer_1599415749_d489223a5a$18 implements Runnable {

    Audioplayer_1599415749_d489223a5a$18(Audioplayer_1599415749_d489223a5a audioplayer, AudioItem audioitem) {
		super();
		owner = audioplayer;
		item = audioitem;
	}
    
	@Override
	public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1599415749_d489223a5a.access$5300(owner);
        Audioplayer_1599415749_d489223a5a.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1599415749_d489223a5a.access$5100(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }

    final Audioplayer_1599415749_d489223a5a owner;

    final AudioItem item;
}
