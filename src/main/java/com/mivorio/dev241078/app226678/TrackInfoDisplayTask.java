/*
 * Runnable that closes dialog 3, clears Radio13942's pending track-info request and task, fills
 * the track-info fields from the item's title and description only, blanking the other fields and
 * resetting scroll, then shows dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class TrackInfoDisplayTask implements Runnable {
    private final Radio13942 radio;
    private final AudioItem item;

    TrackInfoDisplayTask(Radio13942 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTask = null;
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
