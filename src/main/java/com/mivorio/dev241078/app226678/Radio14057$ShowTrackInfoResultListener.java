/*
 * Bound to one owner and AudioItem. Results are forwarded to showTrackInfo with that item, and
 * parse or fetch errors overwrite lastErrorHtml with the url.
 */
package com.mivorio.dev241078.app226678;

/**
 * Receives the outcome of a stream info lookup for one AudioItem.
 */
final class Radio14057$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio14057 owner;
	final AudioItem item;

	Radio14057$ShowTrackInfoResultListener(Radio14057 owner, AudioItem item)
	{ this.owner = owner;
	  this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes ERROR_PARSE and ERROR_FETCH keep the failed URL; other errors are dropped.
		if ((errorCode == StreamInfoTask.ERROR_PARSE) || (errorCode == StreamInfoTask.ERROR_FETCH))
			owner.lastErrorHtml = url;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		// The item passed here is the one fixed at construction.
		owner.showTrackInfo(item, trackInfo);
	}
}
