/*
 * Fills the owner's track-info fields from the item alone, with no lookup result, then swaps
 * dialog 3 for dialog 2. It also clears infoTask and pendingTrack, so no lookup remains tied to
 * the owner.
 */
package com.mivorio.dev241078.app226678;

final class BlankTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840979_a1498be7b0 owner;
    final AudioItem item;

    BlankTrackInfoRunnable(Shoutcastradio_1599840979_a1498be7b0 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are blanked so no values from an earlier track carry
        // over. This gives the same fields TrackInfoDialogCallback sets for a null result.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
