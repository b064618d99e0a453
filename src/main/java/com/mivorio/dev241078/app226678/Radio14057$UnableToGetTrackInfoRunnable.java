/*
 * Runnable for a failed lookup. It leaves the owner's task, pending item and track fields
 * unchanged and uses the owner as the toast's Context.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be obtained.
 */
final class Radio14057$UnableToGetTrackInfoRunnable implements Runnable {
	final Radio14057 owner;

	Radio14057$UnableToGetTrackInfoRunnable(Radio14057 owner)
	{ this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
