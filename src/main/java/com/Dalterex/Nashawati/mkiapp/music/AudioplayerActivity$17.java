package com.Dalterex.Nashawati.mkiapp.music;

final class AudioplayerActivity$17
		implements InfoCallback {
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$17(
			AudioplayerActivity player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		player.removeDialog(3);
		AudioplayerActivity.access$5300(player);
		player.tagItemName = item.name;
		if (info != null) {
			player.tagTitle = info.title;
			player.tagArtist = info.artist;
			player.tagAlbum = info.album;
		} else {
			player.tagTitle = "";
			player.tagArtist = "";
			player.tagAlbum = "";
		}
		player.tagComment = "";
		player.tagItemPath = item.path;
		AudioplayerActivity.access$5100(player);
		// Set before dialog 2 is shown, after dialog 3 has been removed.
		player.editingTags = true;
		AudioplayerActivity.access$5500(player);
		player.showDialog(2);
	}
}
