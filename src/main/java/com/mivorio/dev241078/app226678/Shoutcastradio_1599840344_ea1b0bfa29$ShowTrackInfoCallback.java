/*
 * Success callback for a track-info lookup on one AudioItem, working on the owner's shared
 * track-info fields. It first removes dialog 3 and drops the owner's trackInfoTask. It then writes
 * every text field and resets the scroll offset. Only after that does it clear trackInfoItem and
 * call showDialog(2), so dialog 2 opens once all fields hold this item's values.
 */
package com.mivorio.dev241078.app226678;

/**
 * Fills the owner's track info fields from a lookup result, removes dialog 3 and shows dialog 2.
 */
final class Shoutcastradio_1599840344_ea1b0bfa29$ShowTrackInfoCallback implements TrackInfoCallback {

	/*package*/ Shoutcastradio_1599840344_ea1b0bfa29$ShowTrackInfoCallback(Shoutcastradio_1599840344_ea1b0bfa29 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Shoutcastradio_1599840344_ea1b0bfa29 owner;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Title and description always come from the item, never from trackInfo.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result blanks these fields so values from an earlier track are not shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
