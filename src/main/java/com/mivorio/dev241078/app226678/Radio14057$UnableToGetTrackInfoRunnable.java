package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be obtained.
 */
final class Radio14057$UnableToGetTrackInfoRunnable implements Runnable {
	final Radio14057 this$0;

	Radio14057$UnableToGetTrackInfoRunnable(Radio14057 radio)
	{ this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
