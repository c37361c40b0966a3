/*
 * Runnable that fills the activity's info fields from the AudioItem alone, using title and
 * location and blanking artist, album, genre and comment. It first removes dialog 3, disconnects
 * the client and registers the media session intent, then launches the activity, sets infoReady
 * and shows dialog 2.
 */
package com.Dalterex.Nashawati.mkiapp.music;

final class ShowTrackInfoTask implements Runnable {


    private final AudioplayerActivity owner;
    private final AudioItem item;

    ShowTrackInfoTask(AudioplayerActivity activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public void run() {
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
}
