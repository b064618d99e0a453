/*
 * Runnable that removes dialog 3, clears trackInfoTask and pendingTrackInfoItem, and shows dialog
 * 2 filled from the AudioItem alone.
 */
package com.mivorio.dev241078.app226678;

final class Radio13946$ShowTrackInfoRunnable implements Runnable {

	final Radio13946 radio;
	final AudioItem item;
	
	Radio13946$ShowTrackInfoRunnable(Radio13946 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This path is used when no track info is fetched: artist, album and year stay empty and
		// only the item title and description are shown.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reset to 0 so the dialog does not keep an earlier scroll offset.
		radio.trackInfoScrollY = 0;
		// Raised before showDialog, matching the callback path.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
