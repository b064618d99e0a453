/*
 * Shows dialog 2 for an item with only its title and description after removing dialog 3 and
 * clearing the pending task and item.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840376_15db8a81f0$ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840376_15db8a81f0 owner;
    final AudioItem item;

    Shoutcastradio_1599840376_15db8a81f0$ShowTrackInfoRunnable(final Shoutcastradio_1599840376_15db8a81f0 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // No TrackInfo is used here, so artist, album, year and the shoutcast field are always
        // blank and the scroll offset is reset.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
