package com.Dalterex.Nashawati.mkiapp.music;

/**
 * Shows the info dialog without metadata. Only title and location come from the item, and the
 * other fields are blanked so earlier values do not show.
 */
final class ShowTrackInfoTask implements Runnable {


    private final Audioplayer_1599415749_3460f857e2 owner;
    private final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1599415749_3460f857e2 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audioplayer_1599415749_3460f857e2.access$5300(owner);
        Audioplayer_1599415749_3460f857e2.access$5500(owner);

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1599415749_3460f857e2.access$5100(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
