/*
 * Runnable for one AudioItem, used when no lookup data is shown. It removes dialog 3 and drops the
 * outer's trackInfoTask and pendingItem before any field is set. It blanks artist, album, year and
 * shoutcast, resets the scroll offset, and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev241078.app226678;

/**
 * Shows the track info dialog with only the audio item's own title and description.
 */
final class Shoutcastradio_1599840838_4c22f91323$ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1599840838_4c22f91323 outer;
	final AudioItem item;

	Shoutcastradio_1599840838_4c22f91323$ShowTrackInfoRunnable(Shoutcastradio_1599840838_4c22f91323 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This shows the same dialog as the track info listener, but with only the item's own
		// title and description.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		// All fields are set before showDialog(2), so the dialog reads this item's values.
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
