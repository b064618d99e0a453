/*
 * Copies a track-info result, with the item's title and description, into the activity's
 * track-info fields, then replaces dialog 3 with dialog 2. A null result leaves artist, album and
 * year empty, and the Shoutcast field is always emptied.
 */
package com.mivorio.dev241078.app226678;

final class AudioInfoCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Shoutcastradio_1599840250_d1c017339c activity;

	AudioInfoCallback(Shoutcastradio_1599840250_d1c017339c activity,
	                  AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
