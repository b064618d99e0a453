package com.mivorio.dev241078.app226678;

	final class Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoCallback implements TrackInfoCallback {
		final Shoutcastradio_1599840723_4bf804c685 this$0;
		final AudioItem val$item;

		Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoCallback(Shoutcastradio_1599840723_4bf804c685 main_activity,
				final AudioItem audioitem) {
			this$0 = main_activity;
			val$item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			// The fields are filled before the dialog is shown so it shows them. A
			// null trackinfo leaves artist, album and year empty rather than null.
			this$0.removeDialog(3);
			this$0.trackInfoTask = null;
			this$0.trackInfoTitle = val$item.title;
			if (trackinfo != null) {
				this$0.trackInfoArtist = trackinfo.artist;
				this$0.trackInfoAlbum = trackinfo.album;
				this$0.trackInfoYear = trackinfo.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.trackInfoScrollY = 0;
			// The flag is set before showDialog(2) so the dialog is created while already marked
			// as showing.
			this$0.showingTrackInfo = true;
			this$0.trackInfoItem = null;
			this$0.showDialog(2);
		}
	}
