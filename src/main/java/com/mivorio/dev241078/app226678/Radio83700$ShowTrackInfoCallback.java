/*
 * Receives the tags that Radio83700's asset or remote info task read for one item and shows them
 * in the owner's dialog 2. It closes the progress dialog 3, writes the item's title and
 * description plus the tags into the owner's trackInfo fields, pushes them into the dialog view
 * with setTrackInfoText, and opens the dialog.
 */
package com.mivorio.dev241078.app226678;

final class Radio83700$ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio83700 owner;
	final AudioItem item;
	
	Radio83700$ShowTrackInfoCallback(final Radio83700 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		// The lock is released first; because it isn't reference-counted, the acquire below leaves
		// exactly one hold.
		this.owner.disableWakelock();
		this.owner.trackInfoTitle = this.item.title;
		// Without track info, artist, album and year are blanked so values from an earlier track
		// never show. The wake lock is held again while the dialog is open.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.setTrackInfoText();
		this.owner.showingTrackInfo = true;
		this.owner.enableWakeLock();
		this.owner.showDialog(2);
	}
}
