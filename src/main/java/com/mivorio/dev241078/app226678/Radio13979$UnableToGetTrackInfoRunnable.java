package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13979$UnableToGetTrackInfoRunnable
	implements Runnable
{
	final Radio13979 this$0;

	 Radio13979$UnableToGetTrackInfoRunnable (Radio13979 r)
	{
		this$0 = r;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
