/*
 * Callback for a track-info lookup on one AudioItem, writing into the owner's shared fields. After
 * dialog 3 is removed, saveScrollPosition runs before the fields are written and
 * restoreScrollPosition runs after them, so the two scroll calls bracket the text updates.
 * updateNowPlayingUi then runs with showingTrackInfo already true, and dialog 2 opens last.
 */
package com.mivorio.dev241078.app226678;

/**
 * Fills the track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Shoutcastradio_1599840521_658d48cf34 owner;
	
	Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoCallback(final Shoutcastradio_1599840521_658d48cf34 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo info) {
    	owner.removeDialog(3);
		owner.saveScrollPosition();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.restoreScrollPosition();
		// The flag is set before updateNowPlayingUi so that update sees it.
		owner.showingTrackInfo = true;
		owner.updateNowPlayingUi();
		owner.showDialog(2);
    }
}
