/*
 * Passes the outcome of a stream-info lookup for one AudioItem back to Radio83699: results go to
 * showTrackInfo, and for error codes -3 and -1 the response text is kept in lastBadHtml, while
 * other errors are dropped.
 */
package com.mivorio.dev241078.app226678;

import com.mivorio.dev241078.app226678.StreamInfoTask.ResultListener;

final class TrackDownloadListener implements ResultListener {
	final Radio83699 radio;
	final AudioItem item;
	
	TrackDownloadListener(Radio83699 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		//
		// Remember the response text for error codes -3 and -1.
		//
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
