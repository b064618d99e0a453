/*
 * Runnable that opens dialog 2 for one AudioItem without lookup data. Here updateNowPlayingUi runs
 * right after saveScrollPosition, before the fields are written and before showingTrackInfo is
 * set, so anything it reads still holds the earlier values. restoreScrollPosition follows the
 * field writes.
 */
package com.mivorio.dev241078.app226678;

/**
 * Shows track info with only the item's title and description; the other fields are cleared so
 * values from an earlier item do not show.
 */
final class Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Shoutcastradio_1599840521_658d48cf34 owner;
	
	Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoRunnable(final Shoutcastradio_1599840521_658d48cf34 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.saveScrollPosition();
		owner.updateNowPlayingUi();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.restoreScrollPosition();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
