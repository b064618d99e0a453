package com.mivorio.dev241078.app226678;

final class Radio83704$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio83704 outer;
	final AudioItem item;

	Radio83704$ShowTrackInfoResultListener(Radio83704 this$0, AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String trackUrl, int result) {
		// Only result codes -3 and -1 store the failing URL in lastBadHtml. Other failures are
		// ignored.
		if (result == -3 || result == -1) {
			outer.lastBadHtml = trackUrl;
		}
	}
}
