/*
 * Besides the fields noted below, trackInfoTask and trackInfoItem are not touched either. The
 * owner is the Context for the long toast built from the unable_to_get_track_info string resource.
 */
package com.mivorio.dev241078.app226678;

/**
 * Failure path: removes dialog 3 and shows a toast. The track info fields and showingTrackInfo are
 * left unchanged.
 */
final class

Shoutcastradio_1599840344_ea1b0bfa29$UnableToGetTrackInfoRunnable implements Runnable {

	/*package*/ Shoutcastradio_1599840344_ea1b0bfa29$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840344_ea1b0bfa29 owner) {
		this.owner = owner;
	}
	
	final Shoutcastradio_1599840344_ea1b0bfa29 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG)
				.show();
	}
}
