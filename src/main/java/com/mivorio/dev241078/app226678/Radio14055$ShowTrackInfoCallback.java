/*
 * Callback for one AudioItem that writes the radio's track-info fields from an optional TrackInfo,
 * then swaps dialog 3 for dialog 2. The item must be non-null, because its fields are read
 * directly.
 */
package com.mivorio.dev241078.app226678;

final class Radio14055$ShowTrackInfoCallback
	implements TrackInfoCallback
{
	final Radio14055 radio;
	final AudioItem item;

	Radio14055$ShowTrackInfoCallback(Radio14055 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Title and description always come from the item. A null trackInfo blanks artist, album and
	 * year instead.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the filled-in fields.
		radio.removeDialog(3);
		// The task is held in metadataTask here, and it is released before any field changes.
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			// A non-null trackInfo's values are copied as they are, so nulls inside it remain.
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// The flag is named trackInfoShowing here, and it is set before dialog 2 is requested.
		radio.trackInfoShowing = true;
		// The pending item is cleared only after every field and the flag are set.
		radio.pendingAudioItem = null;
		radio.showDialog(2);
	}
}
