/*
 * A task that removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {

    final private AudioplayerActivity activity;

    AudioplayerActivity$19(AudioplayerActivity activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, 
        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
