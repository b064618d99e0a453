/*
 * Callback that fills the owner's track-info fields for one AudioItem from an optional TrackInfo,
 * then replaces dialog 3 with dialog 2. The item must be non-null, because its fields are read
 * without a check.
 */
package com.mivorio.dev241078.app226678;

final class Radio13979$ShowTrackInfoCallback
	implements TrackInfoCallback
{
	final Radio13979 owner;
	final AudioItem item;

	 Radio13979$ShowTrackInfoCallback (Radio13979 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		// The task is released first, so the owner holds no finished lookup while fields change.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			// Values from a non-null trackinfo are copied without checks, so a null inside it
			// passes through.
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			// With no track info, the fields are blanked so values from an earlier item cannot
			// show.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, even when track info is present.
		owner.trackInfoShoutcast = "";
		// Both title and description are taken from the item, whatever the lookup returned.
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Cleared last, just before the dialog is requested.
		owner.pendingTrackInfoItem = null;
		// showingTrackInfo is set before the dialog is requested.
		owner.showDialog(2);
	}
}
