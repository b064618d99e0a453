package com.mivorio.dev241078.app226678;

final class Radio13953$17 implements Runnable {
	final Radio13953 radio;
	final AudioItem item;

	Radio13953$17(Radio13953 radio,AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Does the same as the track info callback with no info: the title and link are kept and every
	 * other field is blank.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio13953.access$5200(radio);
		Radio13953.access$5400(radio);
			radio.infoTitle = item.title;
				radio.infoArtist = "";
				radio.infoAlbum = "";
				radio.infoDetails = "";
				radio.infoExtra = "";
			radio.infoLink = item.link;


		Radio13953.access$5000(radio);

        radio.infoDialogShown = true;
        radio.showDialog(2);

	}

}
