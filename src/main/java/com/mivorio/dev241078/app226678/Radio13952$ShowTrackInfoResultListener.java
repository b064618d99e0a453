/*
 * Sends a StreamInfoTask outcome for one AudioItem to the radio. A TrackInfo2 result goes with the
 * item to showTrackInfo, and some errors store the url.
 */
package com.mivorio.dev241078.app226678;

final class Radio13952$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio13952 radio;
	
	final AudioItem item;

	Radio13952$ShowTrackInfoResultListener(Radio13952 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only result codes ERROR_PARSE and ERROR_FETCH keep the address of the bad status page.
		// Other codes leave lastBadHtml unchanged.
		if(errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
			// The stored value is the url argument; a later qualifying error overwrites it.
			radio.lastBadHtml = url;
		}
	}
}
