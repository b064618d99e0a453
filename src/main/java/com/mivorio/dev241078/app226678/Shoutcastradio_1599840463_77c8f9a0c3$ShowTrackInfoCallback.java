/*
 * Callback that turns a track-info lookup for one AudioItem into the owner's display state. It
 * removes dialog 3, drops trackInfoTask and writes every track-info field. It blanks
 * trackInfoShoutcast on both branches and resets trackInfoScrollY to 0. Dialog 2 opens only after
 * all of these are set.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840463_77c8f9a0c3$ShowTrackInfoCallback implements TrackInfoCallback
{
	final Shoutcastradio_1599840463_77c8f9a0c3 owner;
	final AudioItem audioItem;

	Shoutcastradio_1599840463_77c8f9a0c3$ShowTrackInfoCallback(Shoutcastradio_1599840463_77c8f9a0c3 owner, AudioItem item)
	{
		this.owner = owner;
		this.audioItem = item;
	}

	/**
	 * Title and description always come from the item. When trackInfo is null, the artist, album
	 * and year become empty strings.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		// trackInfoShowing is set before pendingTrackItem is cleared; dialog 2 is shown after both.
		owner.trackInfoShowing = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
