/*
 * Runnable for one AudioItem that opens dialog 2 without lookup data. It removes dialog 3 and
 * clears the owner's pendingTask and pendingItem before any field is set. It then takes title and
 * description from the item, resets the scroll offset and sets showingTrackInfo before
 * showDialog(2) reads them.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840812_a50d9fc3c8$ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840812_a50d9fc3c8 owner;
    final AudioItem item;

    Shoutcastradio_1599840812_a50d9fc3c8$ShowTrackInfoRunnable(Shoutcastradio_1599840812_a50d9fc3c8 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. The artist, album, year and
        // shoutcast fields are left empty.
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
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
