/*
 * Takes a track-info lookup result for one AudioItem and shows it on Radio13942 in dialog 2 after
 * closing dialog 3. Title and description come from the item, and artist, album and year come from
 * the result.
 */
package com.mivorio.dev241078.app226678;

final class TrackInfoReceiver implements TrackInfoCallback {
    private final Radio13942 radio;
    private final AudioItem item;

    TrackInfoReceiver(Radio13942 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the dialog still opens with the item's
        // own text.
        if (info != null) {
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
