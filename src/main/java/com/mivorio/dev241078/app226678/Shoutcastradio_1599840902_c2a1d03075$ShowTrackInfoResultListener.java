package com.mivorio.dev241078.app226678;

/**
 * Listener for StreamInfoTask results that forwards track info to the owner.
 */
final class Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoResultListener implements
    StreamInfoTask.ResultListener
{
	final Shoutcastradio_1599840902_c2a1d03075 owner;
	final AudioItem item;
	
	Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoResultListener(Shoutcastradio_1599840902_c2a1d03075 shoutcastradio_1599840902_c2a1d,
			AudioItem item)
	{
		this.owner = shoutcastradio_1599840902_c2a1d;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		this.owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int message) 
	{
		// Only codes -3 and -1 store the HTML; all other error codes are dropped.
		if (message == -3 || message == -1)
		{
			this.owner.lastBadHtml = html;
		}
	}
}
