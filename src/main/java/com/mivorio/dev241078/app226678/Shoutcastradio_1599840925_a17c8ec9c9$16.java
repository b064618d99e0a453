package com.mivorio.dev241078.app226678;

/**
 * Callback that fills in the track info and shows the track info dialog.
 */
final class TrackInfoReceiver implements TrackInfoCallback {
	final Shoutcastradio_1599840925_a17c8ec9c9 activity;
	final AudioItem item;

	TrackInfoReceiver(Shoutcastradio_1599840925_a17c8ec9c9 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	/**
	 * Closes dialog 3 and cancels the request before filling fields. A null info leaves artist,
	 * album and year as empty strings, never null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// hide load message
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		
		activity.trackInfoTitle = item.title;
		
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		
		// Cleared after the fields are set and before dialog 2 is shown.
		activity.clearTrackInfoDialog();
				
		activity.showDialog(2);
	}
}
