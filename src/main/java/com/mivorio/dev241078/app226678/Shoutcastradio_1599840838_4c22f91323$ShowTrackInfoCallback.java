/*
 * Keeps the outer activity and the AudioItem the lookup was for. onTrackInfo drops the outer's
 * trackInfoTask and pendingItem, fills title and description from the item, and fills artist,
 * album and year from the result, using empty strings when the result is null. It then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev241078.app226678;

/**
 * Shows the track info dialog once the track info for an audio item has been read.
 */
final class Shoutcastradio_1599840838_4c22f91323$ShowTrackInfoCallback implements TrackInfoCallback {
	final Shoutcastradio_1599840838_4c22f91323 outer;
	final AudioItem item;

	Shoutcastradio_1599840838_4c22f91323$ShowTrackInfoCallback(Shoutcastradio_1599840838_4c22f91323 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with this item's details.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// No track info was found, so clear the fields.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for audio items.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Reset so no scroll position carries over.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
