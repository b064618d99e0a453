/*
 * Bound to one AudioItem at construction. onResult gives that item and the TrackInfo2 to the
 * owner's showTrackInfo without checking either, so the owner can tie the result to the right
 * item. onError only writes lastBadHtml and shows nothing.
 */
package com.mivorio.dev241078.app226678;

/**
 * Result listener for one audio item; a successful lookup shows that item's track info.
 */
final class Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {

	final AudioItem item;
	final Shoutcastradio_1599840521_658d48cf34 owner;
	
	Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoResultListener(final Shoutcastradio_1599840521_658d48cf34 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only ERROR_PARSE and ERROR_FETCH keep the url in lastBadHtml; other failures are ignored.
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
			owner.lastBadHtml = url;
		}
	}

}
