/*
 * Runnable that removes dialog 3, clears trackInfoTask and pendingTrackItem, and fills the
 * activity's trackInfo fields from the AudioItem before showing dialog 2.
 */
package com.mivorio.dev241078.app226678;

/**
 * Shows dialog 2 with only the item's title and description, with the other track fields blank.
 */
final class DisplayTrackInfoErrorCallback_DeleteThis implements Runnable {
	private final Radio13945 activity;
	private final AudioItem item;

	DisplayTrackInfoErrorCallback_DeleteThis(Radio13945 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// Unlike the success callback, the pending item is cleared before the fields are filled in.
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll offset is reset and the flag set before showDialog, in the same order as the
		// success callback.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
