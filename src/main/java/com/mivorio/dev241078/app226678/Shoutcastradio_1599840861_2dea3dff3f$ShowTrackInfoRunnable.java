/*
 * Fills the owner's track info fields from one AudioItem without any tag lookup and swaps dialog 3
 * for dialog 2. It keeps no state beyond the owner and the item, both fixed at construction, so
 * one instance shows exactly one item.
 */
package com.mivorio.dev241078.app226678;

/**
 * Shows the track info dialog with no lookup result: title and description come from item and all
 * other fields are empty.
 */
final class Shoutcastradio_1599840861_2dea3dff3f$ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840861_2dea3dff3f owner;
    final AudioItem item;
    Shoutcastradio_1599840861_2dea3dff3f$ShowTrackInfoRunnable(Shoutcastradio_1599840861_2dea3dff3f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // remove the dialog with messaging.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Here the pending item is cleared before the fields are filled, the reverse of the
        // callback order.
        owner.pendingTrackItem = null;
        // now show the other dialog
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 so the dialog does not keep the position left by an
        // earlier item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
