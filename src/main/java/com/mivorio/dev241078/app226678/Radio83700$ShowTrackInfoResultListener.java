package com.mivorio.dev241078.app226678;

final class Radio83700$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio83700 this$0;
	final AudioItem val$item;
	
	Radio83700$ShowTrackInfoResultListener(final Radio83700 radio83700, final AudioItem item) {
		this.this$0 = radio83700;
		this.val$item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo2 streamInfo) {
		this.this$0.showTrackInfo(this.val$item, streamInfo);
	}
	
	@Override
	public final void onError(final String lastErrorHtml, final int n) {
		// Only codes -3 and -1 keep the stream's url on this$0; every other code is dropped.
		switch (n) {
			case -3:
			case -1: {
				this.this$0.lastErrorHtml = lastErrorHtml;
				break;
			}
		}
	}
}
