/*
 * Runnable that holds only the activity and no AudioItem; unlike the metadata paths, it leaves
 * every info field and infoReady untouched and only shows the unable_to_get_track_info message.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a long toast.
 */
final class Audioplayer_1599415749_d489223a5a$19 implements Runnable {

    Audioplayer_1599415749_d489223a5a$19(AudioplayerActivity audioplayer) {
		super();
		owner = audioplayer;
	}
    
	@Override
	public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
	final AudioplayerActivity owner;
}
