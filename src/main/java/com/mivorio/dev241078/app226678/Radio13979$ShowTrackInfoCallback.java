package com.mivorio.dev241078.app226678;

final class Radio13979$ShowTrackInfoCallback
	implements TrackInfoCallback
{
	final Radio13979 this$0;
	final AudioItem val$item;

	 Radio13979$ShowTrackInfoCallback (Radio13979 r, AudioItem audioitem)
	{
		this$0 = r;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			// With no track info, the fields are blanked so values from an earlier item cannot
			// show.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, even when track info is present.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackInfoItem = null;
		// showingTrackInfo is set before the dialog is requested.
		this$0.showDialog(2);
	}
}
