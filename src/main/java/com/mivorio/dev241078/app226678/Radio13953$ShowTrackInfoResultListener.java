/*
 * Sends a StreamInfoTask outcome for one AudioItem to the radio. A TrackInfo2 result goes with the
 * item to showTrackInfo, and some errors record the url.
 */
package com.mivorio.dev241078.app226678;

final class Radio13953$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio13953 radio;
	final AudioItem item;

	Radio13953$ShowTrackInfoResultListener(Radio13953 radio,AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);
	}


	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes ERROR_PARSE and ERROR_FETCH store the address of the bad status page on
		// the radio; other codes are ignored.
		if(errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
			// Overwrites any url kept from an earlier error.
			radio.lastBadHtml = url;
		}
	}

}
