package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Fills the owner's info fields from the metadata, then replaces dialog 3 with dialog 2. infoReady
 * is set only after every field is assigned.
 */
final class Audioplayer_1599415749_d489223a5a$17 implements MetadataCallback {

    Audioplayer_1599415749_d489223a5a$17(Audioplayer_1599415749_d489223a5a audioplayer, AudioItem audioitem) {
		super();
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
    {
        owner.removeDialog(3);
        Audioplayer_1599415749_d489223a5a.access$5300(owner);
        owner.infoTitle = item.title;
        if (metadata != null)
        {
            owner.infoArtist = metadata.artist;
            owner.infoAlbum = metadata.album;
            owner.infoGenre = metadata.genre;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1599415749_d489223a5a.access$5100(owner);
        owner.infoReady = true;
        Audioplayer_1599415749_d489223a5a.access$5500(owner);
        owner.showDialog(2);
    }

    final Audioplayer_1599415749_d489223a5a owner;

    final AudioItem item;
}
