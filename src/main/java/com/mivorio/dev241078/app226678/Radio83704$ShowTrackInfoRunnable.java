/*
 * Shows dialog 2 for one item in Radio83704 with no fetched tags. It closes dialog 3, clears
 * infoTask and fills only the title and description from the item.
 */
package com.mivorio.dev241078.app226678;

final class Radio83704$ShowTrackInfoRunnable implements Runnable {
	final Radio83704 outer;
	final AudioItem item;

	Radio83704$ShowTrackInfoRunnable(Radio83704 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		// Here the pending item is cleared before the fields are filled. Only the title and
		// description come from the item.
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// The scroll offset resets for each shown item, and the flag is set before showDialog(2).
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
