package com.mivorio.dev241078.app226678;

/**
 * Receives the outcome of a stream info lookup for one AudioItem.
 */
final class Radio14057$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio14057 this$0;
	final AudioItem val$a;

	Radio14057$ShowTrackInfoResultListener(Radio14057 radio, AudioItem item)
	{ this$0 = radio;
	  val$a = item;
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the failed URL; other errors are dropped.
		if ((code == -3) || (code == -1))
			this$0.lastErrorHtml = url;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		this$0.showTrackInfo(val$a, trackInfo);
	}
}
