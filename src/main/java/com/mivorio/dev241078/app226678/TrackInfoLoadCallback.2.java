package com.mivorio.dev241078.app226678;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Shoutcastradio_1599840225_9dd2bd2b01 outer;
	final AudioItem item;

	TrackInfoLoadCallback(Shoutcastradio_1599840225_9dd2bd2b01 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * A null trackInfo leaves artist, album and year blank. All fields are set before
	 * applyTrackInfoViews, then dialog 3 is removed in favour of dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfoFields();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfoViews();
		outer.trackInfoShowing = true;
		outer.updateTrackInfoButtons();
		outer.showDialog(2);
	}
}
