package com.mivorio.dev241078.app226678;

/**
 * Shows the info dialog with only the item's own title and description. All fetched fields stay
 * blank.
 */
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
        Shoutcastradio_1599840494_39a11a9644.clearTrackInfo(owner);
        // This refresh runs before the fields are filled and before trackInfoShowing is set.
        Shoutcastradio_1599840494_39a11a9644.refreshTrackInfoState(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Shoutcastradio_1599840494_39a11a9644.updateTrackInfoViews(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
