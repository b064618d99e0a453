package com.mivorio.dev241078.app226678;

final class Radio13979$ShowTrackInfoResultListener
	implements StreamInfoTask.ResultListener
{
	final Radio13979 this$0;
	final AudioItem val$item;

	 Radio13979$ShowTrackInfoResultListener (Radio13979 r, AudioItem audioitem)
	{
		this$0 = r;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		this$0.showTrackInfo(val$item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store s. Other codes leave the previous lastFetchedHtml.
		if (i == -3 || i == -1)
			this$0.lastFetchedHtml = s;
	}
}
