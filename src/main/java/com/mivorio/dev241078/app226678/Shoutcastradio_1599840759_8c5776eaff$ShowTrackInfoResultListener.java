package com.mivorio.dev241078.app226678;

/**
 * Hands stream info results to the activity's track info dialog for the given item.
 */
final class Shoutcastradio_1599840759_8c5776eaff$ShowTrackInfoResultListener
		implements
			com.mivorio.dev241078.app226678.StreamInfoTask.ResultListener {
	final Shoutcastradio_1599840759_8c5776eaff activity;
	final AudioItem item;

	Shoutcastradio_1599840759_8c5776eaff$ShowTrackInfoResultListener(
			Shoutcastradio_1599840759_8c5776eaff activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 result) {
		activity.showTrackInfo(item,
				result);
	}

	@Override
	public final void onError(String message, int statusCode) {
		// Only status codes -3 and -1 keep the message in lastBadHtml; any other error is ignored.
		if (statusCode == -3
				|| statusCode == -1)
			activity.lastBadHtml = message;
	}
}
