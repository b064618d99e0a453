package com.mivorio.dev241078.app226678;

/**
 * Result listener for one audio item; a successful lookup shows that item's track info.
 */
final class Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {

	final AudioItem val$item;
	final Shoutcastradio_1599840521_658d48cf34 this$0;
	
	Shoutcastradio_1599840521_658d48cf34$ShowTrackInfoResultListener(final Shoutcastradio_1599840521_658d48cf34 this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 t) {
		this$0.showTrackInfo(val$item, t);
	}

	@Override
	public final void onError(final String html, final int type) {
		// Only failure types -3 and -1 keep the returned HTML in lastBadHtml; other failures are
		// ignored.
		if (type == -3 || type == -1) {
			this$0.lastBadHtml = html;
		}
	}

}
