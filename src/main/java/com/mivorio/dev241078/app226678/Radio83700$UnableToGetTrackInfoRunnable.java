package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio83700$UnableToGetTrackInfoRunnable implements Runnable {
	final Radio83700 this$0;
	
	Radio83700$UnableToGetTrackInfoRunnable(final Radio83700 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
