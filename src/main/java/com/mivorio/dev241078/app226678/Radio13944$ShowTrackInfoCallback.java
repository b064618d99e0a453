/*
 * Completes a track info lookup for one AudioItem. It removes dialog 3, clears trackInfoTask and
 * pendingTrackItem, fills the owner's trackInfo fields from the item and the TrackInfo, and shows
 * dialog 2. All fields are set before showDialog, so the dialog gets this item's values.
 */
package com.mivorio.dev241078.app226678;

final class Radio13944$ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio13944 owner;
    final AudioItem item;

    Radio13944$ShowTrackInfoCallback(Radio13944 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Cleared as the first change after removeDialog, since the lookup has now reported.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier item never stay
        // on the dialog.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Set to 0 so no scroll offset from an earlier track carries over.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
