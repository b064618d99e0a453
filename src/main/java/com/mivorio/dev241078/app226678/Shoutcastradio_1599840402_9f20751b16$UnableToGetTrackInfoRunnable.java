/*
 * Only dialog 3 and a long toast are affected; trackInfoTask, gettingTrackInfoItem and the
 * track-info fields keep their values. The activity is the toast's Context, and the message is the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Shoutcastradio_1599840402_9f20751b16$UnableToGetTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1599840402_9f20751b16 activity;

	Shoutcastradio_1599840402_9f20751b16$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840402_9f20751b16 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
