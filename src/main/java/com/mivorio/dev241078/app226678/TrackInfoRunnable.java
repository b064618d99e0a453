package com.mivorio.dev241078.app226678;

/**
 * Shows the track info dialog from the item's own title and description, with artist, album and
 * year blank. Unlike TrackInfoHandler, it calls beginTrackInfoUpdate before the fields are filled.
 */
final class TrackInfoRunnable implements Runnable {
	final private Radio13941						radio;
	final private AudioItem							item;
	
	TrackInfoRunnable(final Radio13941 radioField,
													final AudioItem itemField) {
		super();
		radio		=	radioField;
		item		=	itemField;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio13941.clearTrackInfoState(radio);
		Radio13941.beginTrackInfoUpdate(radio);
		
		radio.trackInfoTitle	=	item.title;
		radio.trackInfoArtist	=	"";
		radio.trackInfoAlbum	=	"";
		radio.trackInfoYear		=	"";
		radio.trackInfoShoutcast=	"";
		radio.trackInfoDescription	=	item.description;
		
		Radio13941.applyTrackInfoLabels(radio);
		radio.showingTrackInfo	=	true;
		radio.showDialog(2);
	}
}
