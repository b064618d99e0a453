package com.mivorio.dev241078.app226678;

final class AudioItemListener implements StreamInfoTask.ResultListener
{
	final AudioItem item;
	final Shoutcastradio_1599840250_d1c017339c activity;

	AudioItemListener(Shoutcastradio_1599840250_d1c017339c activity,
	                  AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(TrackInfo2 result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public void onError(String url, int httpStatus)
	{
		// Only these two codes keep the failed stream's url in lastBadHtml. Other status codes are
		// ignored.
		if ((httpStatus == -3) || (httpStatus == -1))
		{
			activity.lastBadHtml = url;
		}
	}
}
