/*
 * Takes the tags fetched for one item and shows them in dialog 2 of Radio83704. It clears
 * infoTask, fills the trackInfo fields from the tags and the item, and calls showDialog(2) once
 * all of them are set.
 */
package com.mivorio.dev241078.app226678;

final class Radio83704$ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio83704 outer;
	final AudioItem item;

	Radio83704$ShowTrackInfoCallback(Radio83704 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed and the state is reset before dialog 2 shows the new details.
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always blank here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// The pending item is cleared only after the fields are filled, just before the dialog is
		// shown.
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
