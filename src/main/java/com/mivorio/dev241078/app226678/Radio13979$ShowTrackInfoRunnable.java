package com.mivorio.dev241078.app226678;

final class Radio13979$ShowTrackInfoRunnable
	implements Runnable
{
	final Radio13979 this$0;
	final AudioItem val$item;

	 Radio13979$ShowTrackInfoRunnable (Radio13979 r, AudioItem audioitem)
	{
		this$0 = r;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		// There is no lookup result here, so everything except title and description is blanked
		// before dialog 2 opens.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
