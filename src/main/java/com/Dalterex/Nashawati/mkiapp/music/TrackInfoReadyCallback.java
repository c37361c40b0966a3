/*
 * Ends track-info loading by filling the activity's info fields and showing dialog 2. The title
 * and location come from the AudioItem, while artist, album and genre come from the metadata. The
 * comment is always blank. Unlike ShowTrackInfoTask, it registers the media session intent after
 * infoReady is set rather than before.
 */
package com.Dalterex.Nashawati.mkiapp.music;

/**
 * A callback that marks the end of the process of loading track info.
 *
 */
final class TrackInfoReadyCallback implements MetadataCallback {


    private final AudioplayerActivity owner;
    private final AudioItem item;

    TrackInfoReadyCallback(AudioplayerActivity activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {

        owner.removeDialog(3);

        owner.disconnectClient();
        owner.infoTitle = item.title;

        // Null metadata blanks artist, album and genre rather than leaving values from an earlier
        // track in the activity.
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
        owner.launchFullVideoActivity();
        owner.infoReady = true;
        owner.registerMediaSessionIntent();
        owner.showDialog(2);
    }
}
