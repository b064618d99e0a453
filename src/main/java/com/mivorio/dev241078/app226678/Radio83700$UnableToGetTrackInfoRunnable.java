/*
 * Posted by Radio83700.onPrepareDialog when no item is pending. It closes the progress dialog 3
 * and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio83700$UnableToGetTrackInfoRunnable implements Runnable {
	final Radio83700 owner;
	
	Radio83700$UnableToGetTrackInfoRunnable(final Radio83700 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
