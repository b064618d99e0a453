/*
 * Passes a StreamInfoTask result for one item on to Radio83704.showTrackInfo. On a parse or fetch
 * failure it records the failing url.
 */
package com.mivorio.dev241078.app226678;

final class Radio83704$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio83704 outer;
	final AudioItem item;

	Radio83704$ShowTrackInfoResultListener(Radio83704 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		// The item captured at construction is passed with the result.
		outer.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only result codes ERROR_PARSE and ERROR_FETCH store the failing URL in lastBadHtml. Other
		// failures are ignored.
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
			outer.lastBadHtml = url;
		}
	}
}
