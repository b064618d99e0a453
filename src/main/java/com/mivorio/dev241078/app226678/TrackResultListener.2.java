package com.mivorio.dev241078.app226678;

/**
 * Passes fetched track info for the bound item to the activity.
 */
final class TrackResultListener implements TrackInfoFetcher.ResultListener {
	final AudioItem item;
	final Shoutcastradio_1599840674_c75342a4d6 activity;

	TrackResultListener(Shoutcastradio_1599840674_c75342a4d6 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Shoutcastradio_1599840674_c75342a4d6.access$3100(activity, item, trackInfo);
	}

	@Override
	public final void onError(String badHtml, int id) {
		// The raw HTML is kept only for ids -1 and -3; other errors are ignored.
		if (id == -3 || id == -1) {
			activity.lastBadHtml = badHtml;
		}
	}
}
