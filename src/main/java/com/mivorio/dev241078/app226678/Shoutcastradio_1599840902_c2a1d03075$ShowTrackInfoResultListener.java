/*
 * Connects a StreamInfoTask to the owner for one AudioItem: results go to the owner's
 * showTrackInfo together with that item, and the url of a failed fetch or parse is kept in the
 * owner.
 */
package com.mivorio.dev241078.app226678;

/**
 * Listener for StreamInfoTask results that forwards track info to the owner.
 */
final class Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoResultListener implements
    StreamInfoTask.ResultListener
{
	final Shoutcastradio_1599840902_c2a1d03075 owner;
	final AudioItem item;
	
	Shoutcastradio_1599840902_c2a1d03075$ShowTrackInfoResultListener(Shoutcastradio_1599840902_c2a1d03075 owner,
			AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		// After an error StreamInfoTask still calls onResult with TrackInfo2.empty(), so
		// showTrackInfo runs for every task that is not cancelled.
		this.owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) 
	{
		// Only ERROR_PARSE and ERROR_FETCH store the url; all other error codes are dropped.
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH)
		{
			this.owner.lastBadHtml = url;
		}
	}
}
