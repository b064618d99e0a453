/*
 * Callback for a finished track-info lookup on one AudioItem, with all shared state held by the
 * activity. It removes dialog 3 and drops trackInfoTask first. It then takes the title and
 * description from the item and artist, album and year from info, blanks trackInfoShoutcast and
 * resets the scroll offset. gettingTrackInfoItem is cleared last, just before dialog 2 opens.
 */
package com.mivorio.dev241078.app226678;

/**
 * On a track-info result, closes dialog 3 and opens dialog 2 with this item's details.
 */
final class Shoutcastradio_1599840402_9f20751b16$ShowTrackInfoCallback implements TrackInfoCallback {
	final Shoutcastradio_1599840402_9f20751b16 activity;
	final AudioItem item;

	Shoutcastradio_1599840402_9f20751b16$ShowTrackInfoCallback(Shoutcastradio_1599840402_9f20751b16 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// With no info, artist, album and year are set to empty, so values from an earlier track
		// are not carried over.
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
		activity.trackInfoScrollY = 0;
		// All track fields are filled before showDialog(2) is called.
		activity.showingTrackInfo = true;
		activity.gettingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
