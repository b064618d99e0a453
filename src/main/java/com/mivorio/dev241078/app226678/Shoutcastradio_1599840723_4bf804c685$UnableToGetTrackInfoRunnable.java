package com.mivorio.dev241078.app226678;

import android.widget.Toast;

	final class Shoutcastradio_1599840723_4bf804c685$UnableToGetTrackInfoRunnable implements Runnable {
		final Shoutcastradio_1599840723_4bf804c685 this$0;

		Shoutcastradio_1599840723_4bf804c685$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840723_4bf804c685 main_activity) {
			this$0 = main_activity;
		}

		@Override
		public final void run() {
			this$0.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay on
			// screen behind the toast.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}
	}
