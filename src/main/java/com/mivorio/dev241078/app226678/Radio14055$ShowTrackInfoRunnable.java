/*
 * Runnable for one item that opens dialog 2 with no lookup data. It clears the radio's
 * metadataTask and pendingAudioItem before writing the display fields.
 */
package com.mivorio.dev241078.app226678;

final class Radio14055$ShowTrackInfoRunnable
	implements Runnable
{
	final Radio14055 radio;
	final AudioItem item;

	Radio14055$ShowTrackInfoRunnable(Radio14055 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Fallback path: only title and description come from the item, and every other track field is
	 * blanked before dialog 2 opens.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.metadataTask = null;
		// Cleared before the fields are written, while the callback clears it last.
		radio.pendingAudioItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll is reset so dialog 2 opens at the top.
		radio.trackInfoScrollY = 0;
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
