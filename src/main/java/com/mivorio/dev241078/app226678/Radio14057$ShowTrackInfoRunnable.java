/*
 * Runnable for one item that opens dialog 2 when there is no lookup data. It clears the task and
 * pending item, then fills the same fields as the callback, using empty strings.
 */
package com.mivorio.dev241078.app226678;

/**
 * Fallback that shows the item's own title and description with the other fields blanked.
 */
final class Radio14057$ShowTrackInfoRunnable implements Runnable {
	final Radio14057 owner;
	final AudioItem item;

	Radio14057$ShowTrackInfoRunnable(Radio14057 owner, AudioItem item)
	{ this.owner = owner;
	  this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The task is released first, before any field changes.
		owner.trackInfoTask = null;
		// Unlike Radio14057$ShowTrackInfoCallback, the pending item is cleared here before the fields and
		// showingTrackInfo change.
		owner.pendingTrackItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Reset to 0 so the new content starts at the top.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
