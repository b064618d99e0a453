package com.mivorio.dev241078.app226678;

/**
 * Shows the track info dialog for one item. A null result still opens it with the item's title and
 * description, but with artist, album and year blank.
 */
final class TrackInfoHandler implements TrackInfoCallback {
	final private Radio13941						radio;
	final private AudioItem						item;
	
	TrackInfoHandler(final Radio13941 radioField,
										final AudioItem itemField) {
		super();
		radio		=	radioField;
		item		=	itemField;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		radio.removeDialog(3);
		Radio13941.clearTrackInfoState(radio);
		
		radio.trackInfoTitle	=	item.title;
		if (ti != null) {
			radio.trackInfoArtist	=	ti.artist;
			radio.trackInfoAlbum	=	ti.album;
			radio.trackInfoYear		=	ti.year;
		}
		else {
			radio.trackInfoArtist	=	"";
			radio.trackInfoAlbum	=	"";
			radio.trackInfoYear		=	"";
		}
		radio.trackInfoShoutcast=	"";
		radio.trackInfoDescription	=	item.description;
		
		// Labels are applied only after every field is set, and the dialog is shown last.
		Radio13941.applyTrackInfoLabels(radio);
		radio.showingTrackInfo	=	true;
		Radio13941.beginTrackInfoUpdate(radio);
		radio.showDialog(2);
	}
}
