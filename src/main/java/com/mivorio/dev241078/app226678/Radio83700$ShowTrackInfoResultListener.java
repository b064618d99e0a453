/*
 * Passes one live stream's status-page result from StreamInfoTask to Radio83700.showTrackInfo. On
 * a parse or fetch error the url goes to the owner's lastErrorHtml, and isNewHtml then makes later
 * requests for that stream skip the lookup.
 */
package com.mivorio.dev241078.app226678;

final class Radio83700$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Radio83700 owner;
	final AudioItem item;
	
	Radio83700$ShowTrackInfoResultListener(final Radio83700 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo2 streamInfo) {
		this.owner.showTrackInfo(this.item, streamInfo);
	}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		// Only codes ERROR_PARSE and ERROR_FETCH keep the stream's url on the owner; every other
		// code is dropped.
		switch (errorCode) {
			case StreamInfoTask.ERROR_PARSE:
			case StreamInfoTask.ERROR_FETCH: {
				this.owner.lastErrorHtml = url;
				break;
			}
		}
	}
}
