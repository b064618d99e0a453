package com.mivorio.dev241078.app226678;

/**
 * Shows the item's own title and description, with no fetched artist, album or year.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio13980 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio13980 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio13980.clearTrackInfo(this.radio);
        
        // Here the dialog is prepared before the fields are set, and the views are refreshed
        // afterwards.
        Radio13980.prepareTrackInfoDialog(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio13980.refreshTrackInfoViews(this.radio);
        
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
