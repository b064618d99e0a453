/*
 * Runnable that handles a failed lookup. It uses the radio both as the toast's Context and as the
 * holder of dialog 3.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio14055$UnableToGetTrackInfoRunnable
	implements Runnable
{
	final Radio14055 radio;

	Radio14055$UnableToGetTrackInfoRunnable(Radio14055 radio)
	{
		this.radio = radio;
	}

	/**
	 * Closes dialog 3 and shows a long toast, leaving every track field unchanged.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
