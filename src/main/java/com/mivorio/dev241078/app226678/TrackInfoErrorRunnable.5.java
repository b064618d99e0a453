package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Shoutcastradio_1599840250_d1c017339c activity;

	TrackInfoErrorRunnable(Shoutcastradio_1599840250_d1c017339c activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Only closes dialog 3 and shows a long toast. No track info fields change.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
