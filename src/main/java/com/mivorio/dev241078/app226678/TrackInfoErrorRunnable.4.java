package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1599840225_9dd2bd2b01 outer;

	TrackInfoErrorRunnable(Shoutcastradio_1599840225_9dd2bd2b01 outer) {
		this.outer = outer;
	}

	/**
	 * Closes dialog 3 and shows a long toast, leaving the track-info fields as they were.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
