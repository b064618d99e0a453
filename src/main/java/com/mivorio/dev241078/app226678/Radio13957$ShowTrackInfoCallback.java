/*
 * Callback for one AudioItem that fills the outer track fields from a TrackInfo, or blanks them if
 * it is null, and then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class Radio13957$ShowTrackInfoCallback implements TrackInfoCallback {
	Radio13957$ShowTrackInfoCallback(Radio13957 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Radio13957 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		// The task reference is dropped as soon as a result arrives, before any field changes.
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if(info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// The pending item is cleared only after every field is set, just before dialog 2 is
		// requested.
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
