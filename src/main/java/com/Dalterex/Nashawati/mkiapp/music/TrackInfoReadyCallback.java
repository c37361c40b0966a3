package com.Dalterex.Nashawati.mkiapp.music;

/**
 * A callback that marks the end of the process of loading track info.
 *
 */
final class TrackInfoReadyCallback implements MetadataCallback {


    private final Audioplayer_1599415749_3460f857e2 owner;
    private final AudioItem item;

    TrackInfoReadyCallback(Audioplayer_1599415749_3460f857e2 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {

        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);

        Audioplayer_1599415749_3460f857e2.access$5300(owner);
        owner.infoTitle = item.title;

        // Null metadata yields blank artist, album and genre, so values from an earlier track
        // never remain.
        if (metadata != null) {
            owner.infoArtist = metadata.artist;
            owner.infoAlbum = metadata.album;
            owner.infoGenre = metadata.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }

        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1599415749_3460f857e2.access$5100(owner);
        owner.infoReady = true;
        Audioplayer_1599415749_3460f857e2.access$5500(owner);
        owner.showDialog(2);
    }
}
