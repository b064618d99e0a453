/*
 * Bridges one StreamInfoTask lookup to the radio: successes go to showTrackInfo with the bound
 * item, and parse or fetch failures store their url.
 */
package com.mivorio.dev241078.app226678;

final class Radio14055$ShowTrackInfoResultListener
	implements StreamInfoTask.ResultListener
{
	final Radio14055 radio;
	final AudioItem item;

	Radio14055$ShowTrackInfoResultListener(Radio14055 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2)
	{
		// The item fixed at construction is passed with the result.
		radio.showTrackInfo(item, trackInfo2);
	}

	/**
	 * Only codes ERROR_PARSE and ERROR_FETCH keep the message. Other codes leave lastStatusHtml
	 * unchanged.
	 */
	@Override
	public final void onError(String url, int errorCode)
	{
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH)
		{
			// Each qualifying error overwrites the last, so only the latest url is kept.
			radio.lastStatusHtml = url;
		}
	}
}
