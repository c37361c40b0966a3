/*
 * Metadata callback bound to one AudioItem: once metadata arrives it closes dialog 3, disconnects
 * the client, fills the owner's info fields from the item and the metadata, launches the full
 * video activity, sets infoReady, registers the media session intent and shows dialog 2.
 */
package com.Dalterex.Nashawati.mkiapp.music;

final class Audioplayer_1599415749_d489223a5a$17 implements MetadataCallback {

    Audioplayer_1599415749_d489223a5a$17(AudioplayerActivity audioplayer, AudioItem audioitem) {
		super();
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.disconnectClient();
        owner.infoTitle = item.title;
        // With null metadata the info is still shown, but artist, album and genre are set to empty
        // strings.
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
        owner.launchFullVideoActivity();
        owner.infoReady = true;
        owner.registerMediaSessionIntent();
        owner.showDialog(2);
    }

    final AudioplayerActivity owner;

    final AudioItem item;
}
