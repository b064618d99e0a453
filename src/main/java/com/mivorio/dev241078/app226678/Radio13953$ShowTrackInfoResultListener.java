package com.mivorio.dev241078.app226678;

final class Radio13953$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio13953 radio;
	final AudioItem item;

	Radio13953$ShowTrackInfoResultListener(Radio13953 radio,AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		radio.showTrackInfo(item, trackInfo2);
	}


	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 store the address of the bad status page on the radio; other
		// codes are ignored.
		if(errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = message;
		}
	}

}
