/*
 * Runnable bound to one AudioItem that fills the owner's info fields from the item alone, leaving
 * artist, album, genre and comment blank, then launches the full video activity, sets infoReady
 * and shows dialog 2, after closing dialog 3 and disconnecting the client.
 */
package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Fallback without metadata that shows only title and location. Unlike $17,
 * registerMediaSessionIntent runs before the fields are set.
 */
final class Audioplayer_1599415749_d489223a5a$18 implements Runnable {

    Audioplayer_1599415749_d489223a5a$18(AudioplayerActivity audioplayer, AudioItem audioitem) {
		super();
		owner = audioplayer;
		item = audioitem;
	}
    
	@Override
	public final void run()
    {
        owner.removeDialog(3);
        owner.disconnectClient();
        owner.registerMediaSessionIntent();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.launchFullVideoActivity();
        owner.infoReady = true;
        owner.showDialog(2);
    }

    final AudioplayerActivity owner;

    final AudioItem item;
}
