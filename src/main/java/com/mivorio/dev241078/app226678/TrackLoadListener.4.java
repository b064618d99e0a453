package com.mivorio.dev241078.app226678;

final class TrackLoadListener implements StreamInfoTask.ResultListener {
	final Shoutcastradio_1599840225_9dd2bd2b01 outer;
	final AudioItem item;

	TrackLoadListener(Shoutcastradio_1599840225_9dd2bd2b01 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int type) {
		// Only error types -3 and -1 keep the HTML on outer; other errors are ignored.
		if (type == -3 || type == -1) {
			outer.lastBadHtml = html;
		}
	}
}
