/*
 * Runnable for one AudioItem, used when dialog 2 should open without lookup data. It removes
 * dialog 3 and drops trackInfoTask and pendingTrackItem before setting fields, so the activity
 * holds no task or pending item once the dialog shows.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840759_8c5776eaff$ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1599840759_8c5776eaff activity;
	final AudioItem item;

	Shoutcastradio_1599840759_8c5776eaff$ShowTrackInfoRunnable(
			Shoutcastradio_1599840759_8c5776eaff activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows the dialog with only the item's title and description, clearing every other field.
	 * The pending item is cleared here before the fields are set.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset so no scroll position carries over.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
