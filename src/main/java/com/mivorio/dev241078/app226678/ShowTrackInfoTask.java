/*
 * Runnable that closes dialog 3 on Radio13955, fills the activity's track-info fields from one
 * AudioItem, and opens dialog 2 to show them.
 */
package com.mivorio.dev241078.app226678;

final class ShowTrackInfoTask implements Runnable {
    final Radio13955 radio;
    private final AudioItem item;

    ShowTrackInfoTask(final Radio13955 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;   
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        // Only the title and description come from the item; the other fields are blanked and the
        // scroll is reset to the top, so nothing from an earlier track remains.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
