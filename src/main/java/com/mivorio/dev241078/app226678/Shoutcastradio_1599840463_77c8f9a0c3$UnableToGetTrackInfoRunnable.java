/*
 * Runs for a failed track-info lookup, and nothing else on the owner changes. trackInfoTask,
 * pendingTrackItem, trackInfoShowing and the track-info fields keep their values, and the message
 * is the unable_to_get_track_info string.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in its place. The owner serves as the toast Context.
 */
final class Shoutcastradio_1599840463_77c8f9a0c3$UnableToGetTrackInfoRunnable implements Runnable
{
	final Shoutcastradio_1599840463_77c8f9a0c3 owner;

	Shoutcastradio_1599840463_77c8f9a0c3$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840463_77c8f9a0c3 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
