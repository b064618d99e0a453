/*
 * Handles a finished track-info lookup by closing dialog 3 and clearing infoTask and pendingTrack.
 * It then fills the owner's track-info fields from the result and the item, resets the scroll, and
 * shows dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Shoutcastradio_1599840979_a1498be7b0 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Shoutcastradio_1599840979_a1498be7b0 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, matching BlankTrackInfoRunnable, so old
        // values never remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
