package com.mivorio.dev241078.app226678;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Shoutcastradio_1599840674_c75342a4d6 activity;

	ShowTrackInfoRunnable(Shoutcastradio_1599840674_c75342a4d6 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Shoutcastradio_1599840674_c75342a4d6.access$5200(activity);
		Shoutcastradio_1599840674_c75342a4d6.access$5400(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Shoutcastradio_1599840674_c75342a4d6.access$5000(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
