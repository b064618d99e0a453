/*
 * Handles a finished track info lookup for one AudioItem. It removes dialog 3 and clears the
 * owner's trackInfoTask and pendingTrackItem. It then fills the owner's trackInfo fields from the
 * item and the TrackInfo and shows dialog 2. Every field is written on both branches before
 * showDialog runs.
 */
package com.mivorio.dev241078.app226678;

final class Radio13936$ShowTrackInfoCallback implements TrackInfoCallback {
    final Radio13936 owner;
    final AudioItem item;
    
    Radio13936$ShowTrackInfoCallback(final Radio13936 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        // Dropped once the result has arrived, so the owner no longer refers to a finished lookup.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // Without track info, artist, album and year are cleared so values from an earlier
            // track are not shown.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        // Title and description always come from the item, whether or not track info loaded.
        this.owner.trackInfoDescription = this.item.description;
        // Set to 0 so no scroll offset from an earlier track carries over.
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog.
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}
