/*
 * Runnable the outer activity posts when an asset's file descriptor cannot be opened, so the info
 * dialog still appears with the item's own texts. run closes dialog 3 and drops outer.infoTask and
 * outer.pendingTrackInfoItem. trackInfoReady is set before showDialog(2), which lets
 * onPrepareDialog fill the view.
 */
package com.mivorio.dev241078.app226678;

/**
 * Opens dialog 2 with only the item's title and description. All track fields are blanked, so none
 * carry over from an earlier item.
 */
final class Shoutcastradio_1599840119_0a5ea5650f$ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840119_0a5ea5650f outer;
    final AudioItem item;
    
    Shoutcastradio_1599840119_0a5ea5650f$ShowTrackInfoRunnable(
            Shoutcastradio_1599840119_0a5ea5650f outer,
            AudioItem item
    ) {
        this.outer = outer;
        this.item = item;
        
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.dialogTitle = item.title;
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogYear = "";
        outer.dialogComment = "";
        outer.dialogDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
