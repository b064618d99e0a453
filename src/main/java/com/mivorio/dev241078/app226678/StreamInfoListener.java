package com.mivorio.dev241078.app226678;

/**
 * Passes StreamInfoTask results on to the owning activity.
 */
final class StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Shoutcastradio_1599840494_39a11a9644 owner;
	final AudioItem item;
	
	StreamInfoListener(Shoutcastradio_1599840494_39a11a9644 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }

	@Override
    public final void onError(String s, int i)
    {
		// only error codes -3 and -1 keep their message
		if (i == -3
			|| i == -1)
		{
	        // Other codes leave any earlier lastBadHtml as it was.
	        owner.lastBadHtml = s;
		}
    }
}
