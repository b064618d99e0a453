/*
 * Success callback for one AudioItem that writes into the outer screen's shared track-info fields.
 * Before writing, it removes dialog 3 and drops infoLoadTask; it takes the title from item and
 * resets trackInfoScrollY to 0. It calls showDialog(2) only after setting showingTrackInfo and
 * clearing pendingTrackItem, so dialog 2 opens with every field already set.
 */
package com.mivorio.dev241078.app226678;

/**
 * Shows the details dialog for item. A null info still opens it, with artist, album and year set
 * to empty strings.
 */
final class Shoutcastradio_1599840542_6a9d6ccd2c$ShowTrackInfoCallback implements TrackInfoCallback {

	final Shoutcastradio_1599840542_6a9d6ccd2c outer;
	
	Shoutcastradio_1599840542_6a9d6ccd2c$ShowTrackInfoCallback(Shoutcastradio_1599840542_6a9d6ccd2c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		outer.removeDialog(3);		
		outer.infoLoadTask = null;
		outer.trackInfoTitle = item.title;
		
		if (info != null) {
						
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
			
		} else {
			
			outer.trackInfoArtist = ""; //$NON-NLS-1$
			outer.trackInfoAlbum = ""; //$NON-NLS-1$
			outer.trackInfoYear = ""; //$NON-NLS-1$
		}
		
		// The Shoutcast field is always cleared, and the description always comes from item, never
		// from info.
		outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
