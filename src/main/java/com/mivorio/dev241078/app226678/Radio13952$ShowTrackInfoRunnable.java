/*
 * Runnable that removes dialog 3, clears trackInfoTask and pendingTrackItem, and shows dialog 2
 * built from the AudioItem alone, with every looked-up field blank.
 */
package com.mivorio.dev241078.app226678;

final class Radio13952$ShowTrackInfoRunnable implements Runnable {
	final Radio13952 radio;
	
	final AudioItem item;
	
	Radio13952$ShowTrackInfoRunnable(Radio13952 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Unlike the info callback, this clears the pending item before the fields are filled,
		// and sets only title and description.
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// The scroll offset is reset and the flag set before showDialog, as in the callback.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
