package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast, where duration 1 is Toast.LENGTH_LONG.
 */
final class Shoutcastradio_1599840521_658d48cf34$UnableToGetTrackInfoRunnable implements Runnable {

	final Shoutcastradio_1599840521_658d48cf34 this$0;
	
	Shoutcastradio_1599840521_658d48cf34$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840521_658d48cf34 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
