package com.Dalterex.Nashawati.mkiapp.music;

final class Audioplayer_1599415748_a033b2275f$17
  implements MetadataCallback
{
  final Audioplayer_1599415748_a033b2275f outer;
  final AudioItem item;

  Audioplayer_1599415748_a033b2275f$17(Audioplayer_1599415748_a033b2275f audioplayer_1599415748_a033b2275f, AudioItem audioItem)
  {
    this.outer = audioplayer_1599415748_a033b2275f;
    this.item = audioItem;
  }

  /**
   * Artist, album and genre come from the metadata when it is present and are blanked when it is
   * null. The comment is always blanked. All trackInfo fields and trackInfoReady are set before
   * showDialog(2).
   */
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.outer.removeDialog(3);

    Audioplayer_1599415748_a033b2275f.access$5300(this.outer);
    this.outer.trackInfoTitle = this.item.title;

    if (paramTrackMetadata != null)
    {
      this.outer.trackInfoArtist = paramTrackMetadata.artist;
      this.outer.trackInfoAlbum = paramTrackMetadata.album;
      this.outer.trackInfoGenre = paramTrackMetadata.genre;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoGenre = "";
    }

    this.outer.trackInfoComment = "";
    this.outer.trackInfoUrl = this.item.url;
    Audioplayer_1599415748_a033b2275f.access$5100(this.outer);
    this.outer.trackInfoReady = true;
    Audioplayer_1599415748_a033b2275f.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
