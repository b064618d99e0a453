package com.mivorio.dev241078.app226678;

final class NoTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1599840225_9dd2bd2b01 outer;
	final AudioItem item;

	NoTrackInfoRunnable(Shoutcastradio_1599840225_9dd2bd2b01 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Gives the same blank-metadata display as TrackInfoLoadCallback with null info, except that
	 * the pending item is cleared before showingTrackInfo becomes true.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
