/*
 * Runnable that opens the outer screen's dialog 2 for one AudioItem with no lookup data. It
 * removes dialog 3 and drops infoLoadTask and pendingTrackItem. It writes the title and
 * description, leaving artist, album, year and trackInfoShoutcast blank, resets trackInfoScrollY
 * to 0, and sets showingTrackInfo just before showDialog(2).
 */
package com.mivorio.dev241078.app226678;

/**
 * Opens the track info dialog with only the title and description from item; the other fields are
 * empty.
 */
final class Shoutcastradio_1599840542_6a9d6ccd2c$ShowTrackInfoRunnable implements Runnable {

	final Shoutcastradio_1599840542_6a9d6ccd2c outer;
	
	Shoutcastradio_1599840542_6a9d6ccd2c$ShowTrackInfoRunnable(Shoutcastradio_1599840542_6a9d6ccd2c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	final AudioItem item;

	@Override
	public final void run() {
		
		outer.removeDialog(3);		
		outer.infoLoadTask = null;
		// Unlike the callback variant, the pending item is cleared before the fields are set.
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = ""; //$NON-NLS-1$
		outer.trackInfoAlbum = ""; //$NON-NLS-1$
		outer.trackInfoYear = ""; //$NON-NLS-1$
		outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
