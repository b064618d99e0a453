/*
 * Both outcomes go to the Radio13945 and AudioItem fixed at construction; the listener keeps no
 * other state.
 */
package com.mivorio.dev241078.app226678;

/**
 * Passes a StreamInfoTask result to the activity. On error, codes ERROR_PARSE and ERROR_FETCH keep
 * the stream's url in lastBadHtml, and other codes are ignored.
 */
final class GetLastFmDetails_DeleteThis implements StreamInfoTask.ResultListener {
	private final Radio13945 activity;
	final private AudioItem item;

	GetLastFmDetails_DeleteThis(Radio13945 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(TrackInfo2 result) {
		// The result is handed over with the stored item, so showTrackInfo gets both the track and
		// its details.
		activity.showTrackInfo(item, result);
	}

	@Override
	public void onError(String url, int errorCode) {
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
			activity.lastBadHtml = url;
		}
	}
}
