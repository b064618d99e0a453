/*
 * Opens dialog 2 for one item without any lookup result. Title and description come from the item,
 * the other text fields become empty strings and the scroll resets to 0.
 */
package com.mivorio.dev241078.app226678;

final class Radio13956$ShowTrackInfoRunnable implements Runnable {
	final Radio13956 radio;
	final AudioItem item;
	 
	Radio13956$ShowTrackInfoRunnable(final Radio13956 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// Here trackInfoItem is cleared before the fields are written, while the callback clears
		// it last.
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
