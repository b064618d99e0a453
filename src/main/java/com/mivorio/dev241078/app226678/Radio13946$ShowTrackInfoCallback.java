/*
 * Ends a track info lookup for one AudioItem. It removes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, copies the item and TrackInfo values into the radio's trackInfo fields,
 * and shows dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class Radio13946$ShowTrackInfoCallback implements TrackInfoCallback {

	final Radio13946 radio;
	final AudioItem item;
	
	Radio13946$ShowTrackInfoCallback(Radio13946 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo leaves artist, album and year empty. The title and description always
		// come from the item.
		radio.removeDialog(3);
		// The task is dropped first, since the lookup has reported.
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";			
		}
		// Blank whether or not trackInfo is null.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reset to 0 so no earlier scroll offset carries over.
		radio.trackInfoScrollY = 0;
		// showingTrackInfo and every field are set before showDialog(2). Here pendingTrackInfoItem
		// is cleared after trackInfoScrollY is reset, while the other path clears it before.
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}
}
