package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1599840674_c75342a4d6 activity;

	TrackInfoErrorRunnable(Shoutcastradio_1599840674_c75342a4d6 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
