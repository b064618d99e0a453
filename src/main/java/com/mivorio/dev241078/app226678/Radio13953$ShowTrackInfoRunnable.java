/*
 * Runnable that removes dialog 3 and clears trackInfoTask and pendingTrackItem before any field is
 * written. It then shows dialog 2 built from the AudioItem alone.
 */
package com.mivorio.dev241078.app226678;

final class Radio13953$ShowTrackInfoRunnable implements Runnable {
	final Radio13953 radio;
	final AudioItem item;

	Radio13953$ShowTrackInfoRunnable(Radio13953 radio,AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Does the same as the track info callback with no info: the title and description are kept
	 * and every other field is blank.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
			radio.trackInfoTitle = item.title;
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
				radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;


		// The scroll offset is reset and the flag raised before showDialog, as in the callback.
		radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);

	}

}
