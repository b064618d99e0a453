/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Shows failure message for track info. 
 */
final class TrackInfoFailureRunnable implements Runnable {
	final Shoutcastradio_1599840925_a17c8ec9c9 activity;

	TrackInfoFailureRunnable(Shoutcastradio_1599840925_a17c8ec9c9 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// hide load message
		activity.removeDialog(3);
	
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
