/*
 * Runnable that closes dialog 0x03, clears the pending task and item, fills the track-info fields
 * only from the item's title and description with artist, album, year and shoutcast left blank,
 * resets the scroll, and opens dialog 0x02.
 */
package com.mivorio.dev241078.app226678;

final class TrackInfoEmptyTask implements Runnable {
	final Radio83699 radio;
	final AudioItem item;
	
	TrackInfoEmptyTask(Radio83699 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(0x03);
		
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(0x02);
	}
}
