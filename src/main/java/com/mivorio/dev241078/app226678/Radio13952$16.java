package com.mivorio.dev241078.app226678;

final class Radio13952$16 implements TrackInfoCallback {
	final Radio13952 radio;
	
	final AudioItem item;
	
	Radio13952$16(Radio13952 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		// Fields are reset, then filled. A null info leaves artist, album and year empty rather
		// than keeping earlier values.
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;

		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;

		// The views are updated before the dialog is prepared and shown.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
