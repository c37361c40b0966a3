package com.Dalterex.Nashawati.mkiapp.music;

final class Audioplayer_1599415748_a033b2275f$18
  implements Runnable
{
  final Audioplayer_1599415748_a033b2275f outer;
  final AudioItem item;

  Audioplayer_1599415748_a033b2275f$18(Audioplayer_1599415748_a033b2275f audioplayer_1599415748_a033b2275f, AudioItem audioItem)
  {
    this.outer = audioplayer_1599415748_a033b2275f;
    this.item = audioItem;
  }

  /**
   * Fills only the title and URL from the item, then shows dialog 2. Artist, album, genre and
   * comment are blanked so values from an earlier track do not remain.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1599415748_a033b2275f.access$5300(this.outer);
    Audioplayer_1599415748_a033b2275f.access$5500(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoGenre = "";
    this.outer.trackInfoComment = "";
    this.outer.trackInfoUrl = this.item.url;
    Audioplayer_1599415748_a033b2275f.access$5100(this.outer);
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
