/*
 * Finishes a track info lookup for one AudioItem. After removing dialog 3 it fills the radio's
 * trackInfo fields from the item and the TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class Radio13952$ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio13952 radio;
	
	final AudioItem item;
	
	Radio13952$ShowTrackInfoCallback(Radio13952 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		// The task is cleared, then the fields are filled. A null info leaves artist, album and
		// year empty rather than keeping earlier values.
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;

		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Blank on both branches; only artist, album and year come from the TrackInfo.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		// Raised before showDialog so it is already true when dialog 2 opens.
		radio.showingTrackInfo = true;

		// The scroll position is reset and the pending item cleared before the dialog is shown.
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
