/*
 * Handles a TrackInfo lookup result for one AudioItem by closing Radio83699's dialog 0x03 and
 * opening 0x02. Artist, album and year come from the result, or are blank when the result is null;
 * title and description always come from the item, shoutcast stays blank, the scroll is reset, and
 * the task and pending item are cleared.
 */
package com.mivorio.dev241078.app226678;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Radio83699 radio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Radio83699 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {

		radio.removeDialog(0x03);
		
		// The finished task is dropped.
		radio.trackInfoTask = null;
		
		radio.trackInfoTitle = item.title;

		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(0x02);
	}
}
