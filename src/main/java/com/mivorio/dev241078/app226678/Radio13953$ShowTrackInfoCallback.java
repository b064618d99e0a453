/*
 * Completes a track info lookup for one AudioItem. It removes dialog 3 and clears trackInfoTask
 * first, then clears pendingTrackItem last, just before dialog 2 opens.
 */
package com.mivorio.dev241078.app226678;

final class Radio13953$ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio13953 radio;
	
	final AudioItem item;

	Radio13953$ShowTrackInfoCallback(Radio13953 radio,AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Copies the item's title and description and the track's artist, album and year into the
	 * info fields. When trackInfo is null these are blanked, and dialog 2 is shown afterwards.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
			radio.trackInfoTitle = item.title;
			
			if(trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
				
			}
			else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
				// The Shoutcast field is blank on both branches.
				radio.trackInfoShoutcast = "";
				
			radio.trackInfoDescription = item.description;


		// Reset to 0 so no scroll offset from an earlier track carries over.
		radio.trackInfoScrollY = 0;
	
        // Raised before showDialog so it is already true when dialog 2 opens.
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        
        radio.showDialog(2);

	}

}
