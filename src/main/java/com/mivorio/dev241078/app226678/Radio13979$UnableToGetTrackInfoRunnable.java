/*
 * Removes dialog 3 and shows the long unable_to_get_track_info toast, leaving the owner's track
 * fields unchanged.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13979$UnableToGetTrackInfoRunnable
	implements Runnable
{
	final Radio13979 owner;

	 Radio13979$UnableToGetTrackInfoRunnable (Radio13979 owner)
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
