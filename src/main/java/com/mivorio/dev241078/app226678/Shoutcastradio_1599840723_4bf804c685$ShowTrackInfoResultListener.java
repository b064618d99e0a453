/*
 * StreamInfoTask listener bound to one AudioItem. A TrackInfo2 result is handed, with that item,
 * to the owner's showTrackInfoDialog. Errors never open a dialog; they can only record a url in
 * lastBadHtml.
 */
package com.mivorio.dev241078.app226678;

	final class Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
		final Shoutcastradio_1599840723_4bf804c685 owner;
		final AudioItem item;

		Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoResultListener(Shoutcastradio_1599840723_4bf804c685 owner,
				final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo2 trackinfo2) {
			owner.showTrackInfoDialog(item, trackinfo2);
		}

		@Override
		public final void onError(String url, int errorCode) {
			// Only ERROR_PARSE and ERROR_FETCH keep their url. All other codes are ignored.
			if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH)
				owner.lastBadHtml = url;
		}
	}
