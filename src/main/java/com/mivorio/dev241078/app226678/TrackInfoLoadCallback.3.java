package com.mivorio.dev241078.app226678;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final AudioItem item;
	final Shoutcastradio_1599840674_c75342a4d6 activity;

	TrackInfoLoadCallback(Shoutcastradio_1599840674_c75342a4d6 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		Shoutcastradio_1599840674_c75342a4d6.access$5200(activity);
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			// With no info, artist, album and year are set to empty strings so values from an
			// earlier item are not shown.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Shoutcastradio_1599840674_c75342a4d6.access$5000(activity);
		activity.showingTrackInfo = true;
		Shoutcastradio_1599840674_c75342a4d6.access$5400(activity);
		activity.showDialog(2);
	}
}
