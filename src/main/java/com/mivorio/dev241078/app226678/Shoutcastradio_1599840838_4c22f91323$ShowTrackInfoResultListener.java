/*
 * Listener tied to one AudioItem: onResult passes the TrackInfo2 unchanged, with that item, to
 * outer.showTrackInfo. onError never opens a dialog or toast; the latest parse or fetch failure
 * overwrites lastBadHtml, while the result path leaves it unchanged.
 */
package com.mivorio.dev241078.app226678;

/**
 * Receives the stream info requested for an audio item.
 */
final class Shoutcastradio_1599840838_4c22f91323$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Shoutcastradio_1599840838_4c22f91323 outer;
	final AudioItem item;

	Shoutcastradio_1599840838_4c22f91323$ShowTrackInfoResultListener(Shoutcastradio_1599840838_4c22f91323 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 mediaInfo) {
		// Display the track info for the requested item.
		outer.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Remember the url whose stream info could not be read.
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
			// Only ERROR_PARSE and ERROR_FETCH store the url in lastBadHtml. Any other code leaves
			// the previous value.
			outer.lastBadHtml = url;
		}
	}
}
