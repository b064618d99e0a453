/*
 * Runnable that shows dialog 2 for one AudioItem using only the item's own title and description.
 * Right after removing dialog 3, it clears the owner's trackInfoTask and pendingTrackItem. It then
 * writes every track-info field, resets trackInfoScrollY to 0 and sets showingTrackInfo before
 * calling showDialog(2).
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoRunnable implements Runnable {

    final Shoutcastradio_1599840429_a2c75f608d owner;
    final AudioItem item;

    Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoRunnable(Shoutcastradio_1599840429_a2c75f608d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available. Artist, album, year and Shoutcast are cleared so
        // values from an earlier track are not shown with this item.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
