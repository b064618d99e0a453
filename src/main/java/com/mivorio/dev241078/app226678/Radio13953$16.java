package com.mivorio.dev241078.app226678;

final class Radio13953$16 implements TrackInfoListener {
	final Radio13953 radio;
	
	final AudioItem item;

	Radio13953$16(Radio13953 radio,AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Copies the item's title and link and the track's artist, album and details into the info
	 * fields. When trackInfo is null these are blanked, and dialog 2 is shown afterwards.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio13953.access$5200(radio);
			radio.infoTitle = item.title;
			
			if(trackInfo != null) {
				radio.infoArtist = trackInfo.artist;
				radio.infoAlbum = trackInfo.album;
				radio.infoDetails = trackInfo.details;
				
			}
			else {
				radio.infoArtist = "";
				radio.infoAlbum = "";
				radio.infoDetails = "";
			}
				radio.infoExtra = "";
				
			radio.infoLink = item.link;


		Radio13953.access$5000(radio);
	
        radio.infoDialogShown = true;
        Radio13953.access$5400(radio);
        
        radio.showDialog(2);

	}

}
