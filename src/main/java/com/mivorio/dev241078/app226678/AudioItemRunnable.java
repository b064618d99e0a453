package com.mivorio.dev241078.app226678;

final class AudioItemRunnable implements Runnable
{
	final AudioItem item;
	final Shoutcastradio_1599840250_d1c017339c activity;

	AudioItemRunnable(Shoutcastradio_1599840250_d1c017339c activity,
	                  AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run()
	{
		// Same reset as AudioInfoCallback with no info, but here the pending item is cleared
		// before the fields are filled.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
