package com.mivorio.dev241078.app226678;

final class Radio14055$ShowTrackInfoResultListener
	implements StreamInfoTask.ResultListener
{
	final Radio14055 radio;
	final AudioItem item;

	Radio14055$ShowTrackInfoResultListener(Radio14055 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2)
	{
		radio.showTrackInfo(item, trackInfo2);
	}

	/**
	 * Only codes -3 and -1 keep the message. Other codes leave lastStatusHtml unchanged.
	 */
	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			radio.lastStatusHtml = s;
		}
	}
}
