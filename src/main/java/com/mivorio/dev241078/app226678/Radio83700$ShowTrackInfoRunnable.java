/*
 * Posted by Radio83700.onPrepareDialog when an asset item's file could not be opened. It swaps the
 * progress dialog 3 for the info dialog 2, with the screen wake lock held.
 */
package com.mivorio.dev241078.app226678;

final class Radio83700$ShowTrackInfoRunnable implements Runnable {
	final Radio83700 owner;
	final AudioItem item;
	
	Radio83700$ShowTrackInfoRunnable(final Radio83700 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Used when no track info is available. Only title and description come from the item, and
		// the other fields are cleared before the dialog opens.
		this.owner.removeDialog(3);
		// Releasing and then acquiring again leaves exactly one hold, because the lock is not
		// reference-counted.
		this.owner.disableWakelock();
		this.owner.enableWakeLock();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.setTrackInfoText();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
