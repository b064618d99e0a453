package com.mivorio.dev241078.app226678;

/**
 * Fills the track info fields from a lookup result and opens dialog 2 after removing dialog 3.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio13955 radio;
    private final AudioItem item;

    TrackInfoLoadCallback(final Radio13955 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;   
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
