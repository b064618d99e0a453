/*
 * Runnable for one item that shows dialog 2 without lookup data. Title and description come from
 * the item, and the other strings become empty.
 */
package com.mivorio.dev241078.app226678;

final class Radio13982$ShowTrackInfoRunnable implements Runnable {
    final Radio13982 owner;
    final AudioItem item;

    Radio13982$ShowTrackInfoRunnable(Radio13982 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. All other fields are blanked.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The task and the pending item are cleared before the fields are written, while the
        // callback clears the pending item last.
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll is reset to 0 so the dialog opens at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
