/*
 * Turns one TrackInfo result for a bound AudioItem into the radio's track-info fields, then
 * replaces dialog 3 with dialog 2. The item must be non-null, because its title and description
 * are read without a check.
 */
package com.mivorio.dev241078.app226678;

final class Radio13956$ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio13956 radio;
	final AudioItem item;
	 
	Radio13956$ShowTrackInfoCallback(final Radio13956 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		// The task is nulled first, and trackInfoItem near the end, so no finished lookup stays
		// referenced once dialog 2 opens.
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year so values from an earlier track are not shown.
		if (info != null) {
			// A non-null info's values are copied as they are, so a null artist inside it stays
			// null.
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}						
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Reset to 0 so each new item starts from the top of its text.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		// Dialog 2 is shown only after every field is set and dialog 3 is removed.
		radio.showDialog(2);
	}	
}
