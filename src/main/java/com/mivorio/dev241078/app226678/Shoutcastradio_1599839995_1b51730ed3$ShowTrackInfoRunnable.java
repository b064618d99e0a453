/*
 * Runnable that, when run on the outer activity, removes progress dialog 3 and drops
 * outer.trackInfoTask and outer.pendingTrackItem before filling the fields. showingTrackInfo is
 * set right before showDialog(2), so the dialog is prepared with the blanked values.
 */
package com.mivorio.dev241078.app226678;

/**
 * Opens dialog 2 with only the item's title and description. All track fields are blanked, so none
 * carry over from an earlier item.
 */
final class Shoutcastradio_1599839995_1b51730ed3$ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599839995_1b51730ed3 outer;
    final AudioItem item;
    
    Shoutcastradio_1599839995_1b51730ed3$ShowTrackInfoRunnable(
            Shoutcastradio_1599839995_1b51730ed3 outer,
            AudioItem item
    ) {
        this.outer = outer;
        this.item = item;
        
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top, whatever offset the previous item left.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
