/*
 * Runnable that removes dialog 3 from the outer activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1599415749_8188785def$19 implements Runnable {
	
	final AudioplayerActivity outer; 
	
	Audioplayer_1599415749_8188785def$19(final AudioplayerActivity activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
