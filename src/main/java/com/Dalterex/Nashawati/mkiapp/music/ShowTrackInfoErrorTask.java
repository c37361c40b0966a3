/*
 * Runnable that removes the activity's dialog with id 3 and shows a long toast saying track info
 * could not be obtained; both calls touch UI, so it must run on the UI thread.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {


    private final AudioplayerActivity owner;

    ShowTrackInfoErrorTask(AudioplayerActivity activity) {
        owner = activity;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
