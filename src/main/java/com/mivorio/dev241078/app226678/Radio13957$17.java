package com.mivorio.dev241078.app226678;

final class Radio13957$17 implements Runnable {
	Radio13957$17(Radio13957 radio13957, AudioItem item) {
		outer = radio13957;
		this.item = item;
	}

	final Radio13957 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio13957.access$5200(outer);
		Radio13957.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio13957.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
