/*
 * Stream-info listener bound to one outer and one AudioItem. A success is forwarded to
 * showTrackInfo, and a parse or fetch error leaves its url in lastBadHtml.
 */
package com.mivorio.dev241078.app226678;

final class Radio13957$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	Radio13957$ShowTrackInfoResultListener(Radio13957 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Radio13957 outer;
	final AudioItem item;

	@Override
	public final void onResult(TrackInfo2 trackInfo) { outer.showTrackInfo(item, trackInfo); }

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes ERROR_PARSE and ERROR_FETCH keep the returned text in lastBadHtml; other
		// codes are dropped.
		if(errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH)
			outer.lastBadHtml = url;
	}
}
