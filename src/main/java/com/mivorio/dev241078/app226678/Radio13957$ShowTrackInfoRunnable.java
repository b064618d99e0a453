/*
 * Fallback that opens dialog 2 for one item without a lookup result. Only the title and
 * description are taken from the item, and the other strings are emptied.
 */
package com.mivorio.dev241078.app226678;

final class Radio13957$ShowTrackInfoRunnable implements Runnable {
	Radio13957$ShowTrackInfoRunnable(Radio13957 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Radio13957 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		// Both the task and pendingTrackItem are cleared before any display field changes.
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
