/*
 * Runnable that opens dialog 2 for one AudioItem without using any lookup result. trackInfoTask
 * and trackInfoItem are both set to null right after dialog 3 is removed. showingTrackInfo is set
 * just before showDialog(2), after every field has been written.
 */
package com.mivorio.dev241078.app226678;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are blanked. Unlike
 * the loaded-info path, the pending item is cleared before the fields are set.
 */
final class
	Shoutcastradio_1599840344_ea1b0bfa29$ShowTrackInfoRunnable implements Runnable {

	/*package*/ Shoutcastradio_1599840344_ea1b0bfa29$ShowTrackInfoRunnable(Shoutcastradio_1599840344_ea1b0bfa29 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Shoutcastradio_1599840344_ea1b0bfa29 owner;
	final AudioItem item;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Reset to 0 on every run, so no earlier scroll value carries over.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
