/*
 * Failure step for a track info request on this screen. It uses the outer screen as the toast's
 * Context and leaves its track info fields, task and pending item untouched.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840950_147a497c33$UnableToGetTrackInfoRunnable implements Runnable 
{
	Shoutcastradio_1599840950_147a497c33$UnableToGetTrackInfoRunnable(final Shoutcastradio_1599840950_147a497c33 outer)
	{
		this.outer=outer;
	}
	
	final Shoutcastradio_1599840950_147a497c33 outer; 
	
	@Override
	public final void run()
	{
		// Failure path: dismisses dialog 3 and shows a message; playback is not started.
		outer.removeDialog(3);
		Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
