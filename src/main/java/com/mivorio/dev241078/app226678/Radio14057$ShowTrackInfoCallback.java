package com.mivorio.dev241078.app226678;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Radio14057$ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio14057 this$0;
	final AudioItem val$a;

	Radio14057$ShowTrackInfoCallback(Radio14057 radio, AudioItem item)
	{ this$0 = radio;
	  val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;

		this$0.trackInfoTitle = val$a.title;
		// With no track info, artist, album and year are blanked rather than left from a previous
		// item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;

		// The dialog opens at the top.
		this$0.trackInfoScrollY = 0;

		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}
}
