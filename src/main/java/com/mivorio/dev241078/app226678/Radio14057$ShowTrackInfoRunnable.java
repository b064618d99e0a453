package com.mivorio.dev241078.app226678;

/**
 * Fallback that shows the item's own title and description with the other fields blanked.
 */
final class Radio14057$ShowTrackInfoRunnable implements Runnable {
	final Radio14057 this$0;
	final AudioItem val$a;

	Radio14057$ShowTrackInfoRunnable(Radio14057 radio, AudioItem item)
	{ this$0 = radio;
	  val$a = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		// Unlike Radio14057$ShowTrackInfoCallback, the pending item is cleared here before the fields and
		// showingTrackInfo change.
		this$0.pendingTrackItem = null;

		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;

		this$0.trackInfoScrollY = 0;

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
