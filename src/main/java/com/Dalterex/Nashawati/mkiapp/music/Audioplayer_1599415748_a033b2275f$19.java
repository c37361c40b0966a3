package com.Dalterex.Nashawati.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1599415748_a033b2275f$19
  implements Runnable
{
  final AudioplayerActivity outer;

  Audioplayer_1599415748_a033b2275f$19(AudioplayerActivity activity)
  {
    this.outer = activity;
  }

  /**
   * Only dismisses dialog 3 and shows a message; no trackInfo field is set and infoReady is
   * left unchanged.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
