/*
 * Runnable for a failed lookup. It removes dialog 3 and shows a long toast, changing no trackInfo
 * field, task or pending item.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13953$UnableToGetTrackInfoRunnable implements Runnable {
	final Radio13953 radio;
	

	Radio13953$UnableToGetTrackInfoRunnable(Radio13953 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}

}
