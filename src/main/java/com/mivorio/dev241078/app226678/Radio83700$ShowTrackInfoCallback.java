package com.mivorio.dev241078.app226678;

final class Radio83700$ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio83700 this$0;
	final AudioItem val$item;
	
	Radio83700$ShowTrackInfoCallback(final Radio83700 radio83700, final AudioItem item) {
		this.this$0 = radio83700;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.disableWakelock();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Without track info, artist, album and year are blanked so values from an earlier track
		// never show. The wake lock is held again while the dialog is open.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.setTrackInfoText();
		this.this$0.showingTrackInfo = true;
		this.this$0.enableWakeLock();
		this.this$0.showDialog(2);
	}
}
