/*
 * Runnable for the case with no looked-up details. It removes dialog 3, clears the lookup task and
 * pending item, and shows dialog 2 built from the AudioItem alone.
 */
package com.mivorio.dev241078.app226678;

final class Radio13936$ShowTrackInfoRunnable implements Runnable {
    final Radio13936 owner;
    final AudioItem item;
    
    Radio13936$ShowTrackInfoRunnable(final Radio13936 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows the same dialog as the loaded case, but with artist, album and year always empty.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;
        // Title and description come from the item, so the dialog still has content.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        // Shoutcast is blank as well, the same as on the lookup path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog, matching the lookup path, so the flag is already true when dialog
        // 2 opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
