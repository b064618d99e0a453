/*
 * Listener tied to one AudioItem: onResult forwards the TrackInfo2 unchanged, with the item, to
 * the activity's showTrackInfo. onError never shows anything; at most it overwrites lastBadHtml,
 * so after several failures it holds the url of the latest parse or fetch error.
 */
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
	public final void onError(String url, int errorCode) {
		// Only ERROR_PARSE and ERROR_FETCH keep the url in lastBadHtml; any other error is ignored.
		if (errorCode == StreamInfoTask.ERROR_PARSE
				|| errorCode == StreamInfoTask.ERROR_FETCH)
			activity.lastBadHtml = url;
	}
}
