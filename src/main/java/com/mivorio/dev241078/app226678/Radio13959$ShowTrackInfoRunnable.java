/*
 * Runnable that displays dialog 2 for one item with no lookup data. The item must be non-null,
 * because its title and description are read directly.
 */
package com.mivorio.dev241078.app226678;

/**
 * Fallback that shows only the item's own title and description, with every other track field
 * empty.
 */
final class Radio13959$ShowTrackInfoRunnable implements Runnable {

    final Radio13959 outer;
    final AudioItem item;

    Radio13959$ShowTrackInfoRunnable(Radio13959 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, as in the callback path.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // The pending item is cleared before the fields are filled, while the callback clears it
        // only after setting showingTrackInfo.
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll is reset so the dialog opens at its top for the new item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
