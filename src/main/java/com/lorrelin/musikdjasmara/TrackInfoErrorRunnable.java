/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lorrelin.musikdjasmara;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio605213 audio;
	
	TrackInfoErrorRunnable(Audio605213 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
