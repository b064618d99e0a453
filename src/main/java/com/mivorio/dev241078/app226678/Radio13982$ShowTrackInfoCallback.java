/*
 * Callback that fills the owner's track-info fields for one AudioItem from an optional TrackInfo,
 * then replaces dialog 3 with dialog 2. The item must be non-null, because its title and
 * description are read without a check.
 */
package com.mivorio.dev241078.app226678;

final class Radio13982$ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio13982 owner;
    final AudioItem item;

    Radio13982$ShowTrackInfoCallback(Radio13982 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // The task reference is dropped first, so nothing still points at the finished lookup.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // A non-null result is copied as it is, so null values inside it pass through.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll is reset so dialog 2 opens at the top for the new item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared last, just before dialog 2 is requested.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
