package com.mivorio.dev241078.app226678;

	final class Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoRunnable implements Runnable {
		final Shoutcastradio_1599840723_4bf804c685 this$0;
		final AudioItem val$item;

		Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoRunnable(Shoutcastradio_1599840723_4bf804c685 main_activity,
				final AudioItem audioitem) {
			this$0 = main_activity;
			val$item = audioitem;
		}

		@Override
		public final void run() {
			// Same fields as the callback path, but with every track detail empty. Unlike that
			// path, the pending item is cleared before the fields are filled.
			this$0.removeDialog(3);
			this$0.trackInfoTask = null;
			this$0.trackInfoItem = null;
			this$0.trackInfoTitle = val$item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
