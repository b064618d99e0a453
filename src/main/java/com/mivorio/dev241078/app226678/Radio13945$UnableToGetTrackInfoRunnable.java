/*
 * When run, removes the given activity's dialog with id 3 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class DisplayGoogleSearchErrorCallback_ToBeRemoved implements Runnable {
	private final Radio13945 activity;

	DisplayGoogleSearchErrorCallback_ToBeRemoved(Radio13945 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
