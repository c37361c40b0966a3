/*
 * Error path for the track-info request: closes dialog 3 and shows a long toast saying track info
 * could not be obtained.
 */
package com.Dalterex.Nashawati.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_PlayerActivity$19  implements Runnable {
	Audioplayer_PlayerActivity$19(AudioplayerActivity  audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		this.audioplayer.removeDialog(3);
		Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final AudioplayerActivity audioplayer;
}
