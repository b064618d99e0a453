/*
 * Listener bound to one AudioItem. onResult hands the owner's showTrackInfo that item with the
 * TrackInfo2, unchanged. onError writes the failing url to lastBadUrl only for ERROR_PARSE or
 * ERROR_FETCH; for any other code, an earlier value stays in place.
 */
package com.mivorio.dev241078.app226678;

/**
 * Passes the stream status for the captured item to the owner; empty when it could not be read.
 */
final class Shoutcastradio_1599840463_77c8f9a0c3$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener
{
	final Shoutcastradio_1599840463_77c8f9a0c3 owner;
	final AudioItem audioItem;

	Shoutcastradio_1599840463_77c8f9a0c3$ShowTrackInfoResultListener(Shoutcastradio_1599840463_77c8f9a0c3 owner, AudioItem item)
	{
		this.owner = owner;
		this.audioItem = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		owner.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// remember the URL that failed for these error codes
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
			owner.lastBadUrl = url;
		}
	}
}
