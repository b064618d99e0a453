/*
 * Listener for one stream-info lookup. Results go to the owner's showTrackInfo with the bound
 * item, and parse or fetch errors record the url.
 */
package com.mivorio.dev241078.app226678;

final class Radio13979$ShowTrackInfoResultListener
	implements StreamInfoTask.ResultListener
{
	final Radio13979 owner;
	final AudioItem item;

	 Radio13979$ShowTrackInfoResultListener (Radio13979 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		// The item passed here is the one fixed at construction.
		owner.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only codes ERROR_PARSE and ERROR_FETCH store url. Other codes leave the previous
		// lastFetchedHtml.
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH)
			owner.lastFetchedHtml = url;
	}
}
