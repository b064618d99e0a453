/*
 * TrackInfoCallback for one AudioItem. onTrackInfo fills the activity's track-info fields from the
 * result and the item, clears trackInfoTask and pendingTrackItem, sets showingTrackInfo and then
 * opens dialog 2. The shoutcast field is always blanked.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840759_8c5776eaff$ShowTrackInfoCallback
		implements
			TrackInfoCallback {
	final Shoutcastradio_1599840759_8c5776eaff activity;
	final AudioItem item;

	Shoutcastradio_1599840759_8c5776eaff$ShowTrackInfoCallback(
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
		activity.trackInfoTask = null;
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
		// Scroll offset reset to 0 so the dialog does not reuse an earlier item's position.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
