/*
 * Listener tied to a single AudioItem. onResult hands the activity's showTrackInfo both that item
 * and the TrackInfo2, unchanged. onError writes lastBadHtml for only two codes and leaves dialogs
 * and other fields alone.
 */
package com.mivorio.dev241078.app226678;

/**
 * Passes fetched stream info on to the activity for this item.
 */
final class Shoutcastradio_1599840402_9f20751b16$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
	final Shoutcastradio_1599840402_9f20751b16 activity;
	final AudioItem item;

	Shoutcastradio_1599840402_9f20751b16$ShowTrackInfoResultListener(Shoutcastradio_1599840402_9f20751b16 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		// No null check is made on info here.
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_PARSE and ERROR_FETCH keep the address of the bad status page in
		// lastBadHtml. Any other error is dropped.
		if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
			activity.lastBadHtml = url;
		}
	}
}
