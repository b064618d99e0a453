package com.mivorio.dev241078.app226678;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoRunnable implements Runnable {
	final Shoutcastradio_1599840925_a17c8ec9c9 activity;
	final AudioItem item;

	TrackInfoRunnable(Shoutcastradio_1599840925_a17c8ec9c9 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		// hide load message
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.clearTrackInfoDialog();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
	
		activity.showDialog(2);
	}
}
