/*
 * Failure step for the owner's track info request: the owner is used as the toast's Context, and
 * the track info fields, task and pending item stay as they are.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be fetched.
 */
final class Shoutcastradio_1599840902_c2a1d03075$UnableToGetTrackInfoRunnable implements Runnable
{
	final Shoutcastradio_1599840902_c2a1d03075 owner;
	
	Shoutcastradio_1599840902_c2a1d03075$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840902_c2a1d03075 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
	    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
