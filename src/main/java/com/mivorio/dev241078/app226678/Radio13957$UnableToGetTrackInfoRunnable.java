/*
 * Removes dialog 3 and shows the long unable_to_get_track_info toast, with the outer used as the
 * toast's Context.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13957$UnableToGetTrackInfoRunnable implements Runnable {
	Radio13957$UnableToGetTrackInfoRunnable(Radio13957 outer) {
		this.outer = outer;
	}

	final Radio13957 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
