/*
 * Failure runnable that removes dialog 3 and shows the unable_to_get_track_info text as a long
 * toast, with the owner as Context. No track-info field, task or item reference on the owner
 * changes.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

	final class Shoutcastradio_1599840723_4bf804c685$UnableToGetTrackInfoRunnable implements Runnable {
		final Shoutcastradio_1599840723_4bf804c685 owner;

		Shoutcastradio_1599840723_4bf804c685$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840723_4bf804c685 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			// Dialog 3 is removed first so it does not stay on screen behind the toast.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
