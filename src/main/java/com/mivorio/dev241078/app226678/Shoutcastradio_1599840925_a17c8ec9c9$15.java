package com.mivorio.dev241078.app226678;

/**
 * Listener for the result of a track info lookup.
 */
final class TrackLoadListener implements RunnableTrackParser.ResultListener {
	final Shoutcastradio_1599840925_a17c8ec9c9 activity;
	final AudioItem item;

	TrackLoadListener(Shoutcastradio_1599840925_a17c8ec9c9 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String lastBadHtml, int remoteError) {
		// Only codes -3 and -1 keep the returned HTML on the activity. Any other code leaves
		// lastBadHtml unchanged.
		if (remoteError == -3 || remoteError == -1)
			activity.lastBadHtml = lastBadHtml;
	}
}
