package com.mivorio.dev241078.app226678;

	final class Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
		final Shoutcastradio_1599840723_4bf804c685 this$0;
		final AudioItem val$item;

		Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoResultListener(Shoutcastradio_1599840723_4bf804c685 main_activity,
				final AudioItem audioitem) {
			this$0 = main_activity;
			val$item = audioitem;
		}

		@Override
		public final void onResult(TrackInfo2 trackinfo2) {
			this$0.showTrackInfoDialog(val$item, trackinfo2);
		}

		@Override
		public final void onError(String s, int i) {
			// Only status codes -3 and -1 keep their message. All other codes are ignored.
			if (i == -3 || i == -1)
				this$0.lastBadHtml = s;
		}
	}
