package com.mivorio.dev241078.app226678;

final class TrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840280_fc8418206a owner;
    
    final AudioItem item;

    TrackInfoRunnable(Shoutcastradio_1599840280_fc8418206a shoutcastradio_1599840280_fc8418206a,
			AudioItem item) {
        owner = shoutcastradio_1599840280_fc8418206a;
        this.item = item;
    }

    @Override
    public final void run() {
        // The dialog is built from the item's own title and description, with every looked-up
        // field blanked to clear an earlier lookup.
        owner.removeDialog(3);
        owner.hideTrackProgress();
        owner.setShareInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildTrackInfoMessage();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
