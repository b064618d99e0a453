package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840759_8c5776eaff$16
		implements
			TrackInfoCallback {
	final Shoutcastradio_1599840759_8c5776eaff activity;
	final AudioItem item;

	Shoutcastradio_1599840759_8c5776eaff$16(
			Shoutcastradio_1599840759_8c5776eaff activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed and the state reset before the fields are filled, so nothing from an
	 * earlier item remains. A null result leaves artist, album and year empty rather than null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo result) {
		activity.removeDialog(3);
		Shoutcastradio_1599840759_8c5776eaff.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Shoutcastradio_1599840759_8c5776eaff.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Shoutcastradio_1599840759_8c5776eaff.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
