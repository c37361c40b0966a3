/*
 * Runnable that fills the activity's track-info fields with the item's title and location, blanks
 * artist, album, genre and comment, then sets infoReady and shows dialog 2 after removing dialog
 * 3.
 */
package com.Dalterex.Nashawati.mkiapp.music;

final class Audioplayer_1599415748_a033b2275f$18
  implements Runnable
{
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1599415748_a033b2275f$18(AudioplayerActivity activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.disconnectClient();
    this.outer.registerMediaSessionIntent();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    this.outer.launchFullVideoActivity();
    this.outer.infoReady = true;
    this.outer.showDialog(2);
  }
}
