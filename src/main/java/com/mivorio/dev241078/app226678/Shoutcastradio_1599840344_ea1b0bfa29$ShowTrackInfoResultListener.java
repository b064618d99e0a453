/*
 * Bridges StreamInfoTask results to the owner. onResult forwards the item captured at construction
 * together with the TrackInfo2, so the owner knows which item the data belongs to. onError only
 * records a url.
 */
package com.mivorio.dev241078.app226678;

/**
 * Result listener for stream info about one AudioItem. It hands results back to its owner.
 */
final

class Shoutcastradio_1599840344_ea1b0bfa29$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {

	/*package*/ Shoutcastradio_1599840344_ea1b0bfa29$ShowTrackInfoResultListener(Shoutcastradio_1599840344_ea1b0bfa29 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Shoutcastradio_1599840344_ea1b0bfa29 owner;
	final AudioItem item;
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		// trackInfo is passed on as received, with no null check here.
		owner.showTrackInfo(item,
				trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_PARSE and ERROR_FETCH record the url on the owner. Any other code leaves
		// owner.lastBadHtml unchanged.
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
			owner.lastBadHtml = url;
		}
	}
}
