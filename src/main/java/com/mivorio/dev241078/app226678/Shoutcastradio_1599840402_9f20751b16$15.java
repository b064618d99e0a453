package com.mivorio.dev241078.app226678;

/**
 * Passes fetched stream info on to the activity for this item.
 */
final class Shoutcastradio_1599840402_9f20751b16$15 implements StreamInfoFetcher.Listener {
	final Shoutcastradio_1599840402_9f20751b16 activity;
	final AudioItem item;

	Shoutcastradio_1599840402_9f20751b16$15(Shoutcastradio_1599840402_9f20751b16 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamInfo info) {
		Shoutcastradio_1599840402_9f20751b16.onTrackInfo(activity, item, info);
	}

	@Override
	public final void onTrackInfoError(String msg, int status) {
		// Only statuses -3 and -1 keep the message in lastBadHtml. Any other error is dropped.
		if (status == -3 || status == -1) {
			activity.lastBadHtml = msg;
		}
	}
}
