/*
 * Closes dialog 3 of Radio83704 and tells the user in a toast that no track info could be got.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio83704$UnableToGetTrackInfoRunnable implements Runnable {
	final Radio83704 outer;

	Radio83704$UnableToGetTrackInfoRunnable(Radio83704 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure in a long toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
