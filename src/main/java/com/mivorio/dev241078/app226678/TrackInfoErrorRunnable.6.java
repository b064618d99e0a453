package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast in its place.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Shoutcastradio_1599840494_39a11a9644 owner;
	
	TrackInfoErrorRunnable(Shoutcastradio_1599840494_39a11a9644 activity)
	{
		owner = activity;
	}
	
	@Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
