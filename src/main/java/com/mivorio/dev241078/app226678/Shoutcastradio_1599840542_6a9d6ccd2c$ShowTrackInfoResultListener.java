/*
 * Listener bound at construction to one AudioItem. onResult gives outer.showTrackInfo that item
 * and the TrackInfo2 as received, with no null check. onError touches only lastBadHtml, so no
 * dialog changes from here.
 */
package com.mivorio.dev241078.app226678;

/**
 * Passes stream info for item to the outer screen. On an error it may keep the stream's url.
 */
final class Shoutcastradio_1599840542_6a9d6ccd2c$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {

	final Shoutcastradio_1599840542_6a9d6ccd2c outer;
	
	Shoutcastradio_1599840542_6a9d6ccd2c$ShowTrackInfoResultListener(Shoutcastradio_1599840542_6a9d6ccd2c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	final AudioItem item;

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		
		// Only ERROR_PARSE and ERROR_FETCH store the url; other codes leave lastBadHtml unchanged.
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
			
			outer.lastBadHtml = url;
		}
	}
}
