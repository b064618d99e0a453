/*
 * Shows track info from the item alone, with no fetched data. It closes dialog 3, clears the
 * owner's pending task and item, sets the title and description from the item and blanks the
 * artist, album, year and shoutcast fields. It then marks info as showing and opens dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class TrackInfoFallbackRunnable implements Runnable
{
	final AudioItem item;
	final Shoutcastradio_1599840494_39a11a9644 owner;
	
	TrackInfoFallbackRunnable(Shoutcastradio_1599840494_39a11a9644 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
	
	@Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // The pending item is cleared before the fields are filled and before showingTrackInfo is
        // set.
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resets scrolling so the new text is shown from its start.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
