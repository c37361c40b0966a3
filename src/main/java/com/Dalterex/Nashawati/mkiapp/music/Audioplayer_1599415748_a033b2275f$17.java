package com.Dalterex.Nashawati.mkiapp.music;

final class Audioplayer_1599415748_a033b2275f$17
  implements MetadataCallback
{
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1599415748_a033b2275f$17(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  /**
   * Artist, album and genre come from the metadata when it is present and are blanked when it is
   * null. The comment is always blanked. All trackInfo fields and infoReady are set before
   * showDialog(2).
   */
  @Override
  public final void onMetadata(TrackMetadata trackMetadata)
  {
    this.outer.removeDialog(3);

    this.outer.disconnectClient();
    this.outer.infoTitle = this.item.title;

    if (trackMetadata != null)
    {
      this.outer.infoArtist = trackMetadata.artist;
      this.outer.infoAlbum = trackMetadata.album;
      this.outer.infoGenre = trackMetadata.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }

    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    this.outer.launchFullVideoActivity();
    this.outer.infoReady = true;
    this.outer.registerMediaSessionIntent();
    this.outer.showDialog(2);
  }
}
