/*
 * Runnable that shows dialog 2 for one AudioItem without using any lookup result. Straight after
 * dialog 3 is removed, it drops the activity's trackInfoTask and gettingTrackInfoItem. It writes
 * the item's title and description with the other fields blank, resets the scroll offset to 0, and
 * sets showingTrackInfo just before showDialog(2).
 */
package com.mivorio.dev241078.app226678;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is cleared.
 */
final class Shoutcastradio_1599840402_9f20751b16$ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1599840402_9f20751b16 activity;
	final AudioItem item;

	Shoutcastradio_1599840402_9f20751b16$ShowTrackInfoRunnable(Shoutcastradio_1599840402_9f20751b16 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, as in the info callback.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
