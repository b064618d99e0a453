/*
 * Unlike the success paths, it calls neither saveScrollPosition nor updateNowPlayingUi. It leaves
 * every track-info field and showingTrackInfo as they were, and the owner is the toast Context.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Shoutcastradio_1599840521_658d48cf34$UnableToGetTrackInfoRunnable implements Runnable {

	final Shoutcastradio_1599840521_658d48cf34 owner;
	
	Shoutcastradio_1599840521_658d48cf34$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840521_658d48cf34 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
