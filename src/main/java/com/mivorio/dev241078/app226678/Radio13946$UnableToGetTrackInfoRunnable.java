/*
 * Runnable for a failed lookup. It removes dialog 3 and shows a long toast, leaving trackInfoTask,
 * pendingTrackInfoItem and all trackInfo fields unchanged.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13946$UnableToGetTrackInfoRunnable implements Runnable {

	final Radio13946 radio;
	
	Radio13946$UnableToGetTrackInfoRunnable(Radio13946 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Must run on the UI thread, because it removes a dialog and shows a Toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
