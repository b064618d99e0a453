package com.mivorio.dev241078.app226678;

final class Radio83700$ShowTrackInfoRunnable implements Runnable {
	final Radio83700 this$0;
	final AudioItem val$item;
	
	Radio83700$ShowTrackInfoRunnable(final Radio83700 radio83700, final AudioItem item) {
		this.this$0 = radio83700;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		// Used when no track info is available. Only title and description come from the item, and
		// the other fields are cleared before the dialog opens.
		this.this$0.removeDialog(3);
		this.this$0.disableWakelock();
		this.this$0.enableWakeLock();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.setTrackInfoText();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
