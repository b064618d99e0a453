/*
 * Holds only the activity, which serves as the toast's Context. The message is the
 * unable_to_get_track_info string resource, and no track-info field, task or pending item on the
 * activity is changed.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840759_8c5776eaff$UnableToGetTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1599840759_8c5776eaff activity;

	Shoutcastradio_1599840759_8c5776eaff$UnableToGetTrackInfoRunnable(
			Shoutcastradio_1599840759_8c5776eaff activity) {
		this.activity = activity;
	}

	/**
	 * Removes dialog 3 and shows a long toast; this path never opens the track info dialog.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
