package com.Dalterex.Nashawati.mkiapp.music;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$18(
			AudioplayerActivity player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		AudioplayerActivity.access$5300(player);
		AudioplayerActivity.access$5500(player);
		player.tagItemName = item.name;
		player.tagTitle = "";
		player.tagArtist = "";
		player.tagAlbum = "";
		player.tagComment = "";
		player.tagItemPath= item.path;
		AudioplayerActivity.access$5100(player);
		player.editingTags = true;
		player.showDialog(2);
	}
}
