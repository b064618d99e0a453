/*
 * Listener for one stream-info lookup. A result is handed to the radio's showTrackInfo together
 * with the bound item, and a parse or fetch error records the url.
 */
package com.mivorio.dev241078.app226678;

final class Radio13956$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio13956 radio;
	final AudioItem item;
	 
	Radio13956$ShowTrackInfoResultListener(final Radio13956 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo2 ti2) {
		// This uses the item bound at construction, not whatever item the radio holds when the
		// result arrives.
		radio.showTrackInfo(item, ti2);
	}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		// Only codes ERROR_FETCH and ERROR_PARSE keep the url in lastBadHtml. All other codes are
		// ignored.
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH)
			radio.lastBadHtml = url;
	}						
}
