/*
 * Runnable for a failed lookup that removes dialog 3 and shows a long toast. It changes none of
 * the radio's trackInfo fields, task or pending item.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13952$UnableToGetTrackInfoRunnable implements Runnable {
	final Radio13952 radio;
	
	Radio13952$UnableToGetTrackInfoRunnable(Radio13952 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so run this on the UI thread.
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
