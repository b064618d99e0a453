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
        Shoutcastradio_1599840494_39a11a9644.clearTrackInfo(owner);
		owner.trackTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Shoutcastradio_1599840494_39a11a9644.updateTrackInfoViews(owner);
        // Here trackInfoShowing is set before refreshTrackInfoState. TrackInfoFallbackRunnable
        // refreshes before setting it.
        owner.trackInfoShowing = true;
        Shoutcastradio_1599840494_39a11a9644.refreshTrackInfoState(owner);
        owner.showDialog(2);
    }
}
