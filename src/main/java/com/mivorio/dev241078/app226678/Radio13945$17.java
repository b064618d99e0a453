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
		activity.resetTrackInfo();
		// Unlike the success callback, the refresh here runs before the fields are filled in.
		activity.refreshTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
