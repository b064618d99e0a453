/*
 * Callback that finishes a track info lookup for one AudioItem. It clears trackInfoTask and
 * pendingTrackItem, copies the item and TrackInfo values into the activity's trackInfo fields, and
 * shows dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class GetShoutcastDetails_DeleteThis implements TrackInfoCallback {
	private final Radio13945 activity;
	private final AudioItem item;

	GetShoutcastDetails_DeleteThis(Radio13945 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo songInfo) {
		// Closes dialog 3 before showing dialog 2 with the track details.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (songInfo != null) {
			activity.trackInfoArtist = songInfo.artist;
			activity.trackInfoAlbum = songInfo.album;
			activity.trackInfoYear = songInfo.year;
		} else {
			// A null songInfo blanks artist, album and year, so they never show another track's
			// values.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}

}
