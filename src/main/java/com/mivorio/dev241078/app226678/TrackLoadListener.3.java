package com.mivorio.dev241078.app226678;

import com.mivorio.dev241078.app226678.TrackResultFetcher.ResultListener;

final class TrackLoadListener implements ResultListener
{
	final Radio13980 radio;
	final AudioItem item;

	TrackLoadListener(Radio13980 r, AudioItem i)
	{
		this.radio = r;
		this.item = i;
	}

	@Override
	public final void onResult(TrackResult info)
	{
		radio.showTrackInfo(item, info);
	}

	// remembers the reason for status codes -3 and -1
	@Override
	public final void onError(String reason, int status)
	{
		// Other codes are ignored. Both kept codes write the same field, so the latest reason
		// wins.
		if (status == -3)
		{
			radio.lastBadHtml = reason;
		}
		else if (status == -1)
		{
			radio.lastBadHtml = reason;
		}
	}

}
