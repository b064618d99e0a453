package com.mivorio.dev241078.app226678;

/**
 * Shows track info with only the item's title and description; the other fields are cleared so
 * values from an earlier item do not show.
 */
final class Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoRunnable implements Runnable {

	final AudioItem val$item;
	final Shoutcastradio_1599840521_658d48cf34 this$0;
	
	Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoRunnable(final Shoutcastradio_1599840521_658d48cf34 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.saveScrollPosition();
		this$0.updateNowPlayingUi();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.restoreScrollPosition();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
