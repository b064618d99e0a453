/*
 * Handles a TrackInfo result for one AudioItem by filling the owner's fields and then swapping
 * dialog 3 for dialog 2. The item must be non-null, because its title and description are read
 * without a check.
 */
package com.mivorio.dev241078.app226678;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Radio14057$ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio14057 owner;
	final AudioItem item;

	Radio14057$ShowTrackInfoCallback(Radio14057 owner, AudioItem item)
	{ this.owner = owner;
	  this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// The finished task is released before any display field is written.
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked rather than left from a previous
		// item.
		if (trackInfo != null) {
			// A non-null result is copied field by field, so null values inside it stay null.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Emptied on both branches, because nothing here supplies a Shoutcast value.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The dialog opens at the top.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		// The pending item is cleared last, just before dialog 2 is requested.
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
