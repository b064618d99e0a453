/*
 * Only dialog 3 and a toast are affected; infoLoadTask, pendingTrackItem, showingTrackInfo and the
 * track-info fields all keep their values. outer is the toast Context, and the text is the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info is unavailable.
 */
final class Shoutcastradio_1599840542_6a9d6ccd2c$UnableToGetTrackInfoRunnable implements Runnable {

	final Shoutcastradio_1599840542_6a9d6ccd2c outer;
	
	Shoutcastradio_1599840542_6a9d6ccd2c$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840542_6a9d6ccd2c outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		
		outer.removeDialog(3);
		Toast.makeText(
				outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
