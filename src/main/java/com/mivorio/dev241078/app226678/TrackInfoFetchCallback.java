/*
 * Callback for a track-info fetch. It closes dialog 3, clears the task, and fills the owner's
 * track-info fields: title and description from the item, artist, album and year from the result.
 * It then marks info as showing and opens dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class TrackInfoFetchCallback
	implements TrackInfoCallback
{
	final Shoutcastradio_1599840494_39a11a9644 owner;

    final AudioItem item;

	TrackInfoFetchCallback(Shoutcastradio_1599840494_39a11a9644 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
		owner.removeDialog(3);
        owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year. This keeps values from an earlier item from
        // being shown.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Here showingTrackInfo is set before the pending item is cleared. TrackInfoFallbackRunnable
        // clears it before setting it.
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
