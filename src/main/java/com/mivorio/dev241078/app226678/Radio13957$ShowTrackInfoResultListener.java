package com.mivorio.dev241078.app226678;

final class Radio13957$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	Radio13957$ShowTrackInfoResultListener(Radio13957 radio13957, AudioItem item) {
		outer = radio13957;
		this.item = item;
	}

	final Radio13957 outer;
	final AudioItem item;

	@Override
	public final void onResult(TrackInfo2 trackInfo) { outer.showTrackInfo(item, trackInfo); }

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are
		// dropped.
		if(i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}
