package com.mivorio.dev241078.app226678;

/**
 * Fills the track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoCallback implements TrackInfoCallback {

	final AudioItem val$item;
	final Shoutcastradio_1599840521_658d48cf34 this$0;
	
	Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoCallback(final Shoutcastradio_1599840521_658d48cf34 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

    @Override
    public final void onTrackInfo(final TrackInfo info) {
    	this$0.removeDialog(3);
		this$0.saveScrollPosition();
		this$0.trackInfoTitle = val$item.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.restoreScrollPosition();
		// The flag is set before updateNowPlayingUi so that update sees it.
		this$0.showingTrackInfo = true;
		this$0.updateNowPlayingUi();
		this$0.showDialog(2);
    }
}
