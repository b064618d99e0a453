/*
 * Adapter from StreamInfoTask results to the outer screen. The item is fixed at construction, so
 * one listener serves one request and pairs its result with that item.
 */
package com.mivorio.dev241078.app226678;

/**
 * Receives the stream-info result for one AudioItem and hands it to the outer view together with
 * that item.
 */
final class Shoutcastradio_1599840950_147a497c33$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener
{
	Shoutcastradio_1599840950_147a497c33$ShowTrackInfoResultListener(final Shoutcastradio_1599840950_147a497c33 outer,final AudioItem item)
	{
		this.outer=outer;
		this.item=item;
	}
	
	final Shoutcastradio_1599840950_147a497c33 outer; 
	final AudioItem item;

	@Override
	public final void onResult(final TrackInfo2 trackInfo)
	{
		// Also called after an error, then with TrackInfo2.empty(), since StreamInfoTask follows
		// onError with onResult.
		outer.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(final String url,final int errorCode)
	{
		// Remember the url for ERROR_PARSE and ERROR_FETCH
		if(errorCode==StreamInfoTask.ERROR_PARSE||errorCode==StreamInfoTask.ERROR_FETCH)
		{
			// Overwrites any earlier value, so only the most recent failing url is kept.
			outer.lastBadHtml=url;
		}
	}
}
