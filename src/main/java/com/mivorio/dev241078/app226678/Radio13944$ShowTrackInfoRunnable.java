/*
 * Runnable used in place of a lookup result. It removes dialog 3, clears trackInfoTask and
 * pendingTrackItem, and shows dialog 2 filled from the AudioItem alone.
 */
package com.mivorio.dev241078.app226678;

/**
 * Shows the track info dialog with only the item's title and description; artist, album, year and
 * Shoutcast stay blank.
 */
final class Radio13944$ShowTrackInfoRunnable implements Runnable {
    final Radio13944 owner;
    final AudioItem item;

    Radio13944$ShowTrackInfoRunnable(Radio13944 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The task is dropped right after dialog 3 is removed, as on the callback path.
        this.owner.trackInfoTask = null;
        // Unlike the callback path, pendingTrackItem is cleared here before the fields are filled.
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // Raised before showDialog so it is already true when dialog 2 opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
