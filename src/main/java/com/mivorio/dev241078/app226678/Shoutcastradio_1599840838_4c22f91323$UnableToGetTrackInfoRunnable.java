/*
 * Failure runnable: removes dialog 3, then shows the unable_to_get_track_info string as a long
 * toast with the outer activity as Context. No track-info field or flag changes.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840838_4c22f91323$UnableToGetTrackInfoRunnable
	implements Runnable
{

	Shoutcastradio_1599840838_4c22f91323$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840838_4c22f91323 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Shoutcastradio_1599840838_4c22f91323 outer;
}
