/*
 * Sends a StreamInfoTask outcome for one AudioItem to the radio. A TrackInfo2 result goes with the
 * item to showTrackInfo, and some errors record the url in lastErrorHtml.
 */
package com.mivorio.dev241078.app226678;

final class Radio13946$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Radio13946 radio;
	final AudioItem item;
	
	Radio13946$ShowTrackInfoResultListener(Radio13946 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// The url is kept only for error codes ERROR_PARSE and ERROR_FETCH. Every other error is
		// dropped without effect.
		if(errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
			// Overwrites any url kept from an earlier error.
			radio.lastErrorHtml = url;
		}
	}
	
}
