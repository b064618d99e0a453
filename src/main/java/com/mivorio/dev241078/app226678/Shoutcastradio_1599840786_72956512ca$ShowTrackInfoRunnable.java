/*
 * Runnable tied to one AudioItem that removes dialog 3, drops the owner's trackInfoTask and
 * pendingTrackItem, fills the track-info fields from the item alone, and then shows dialog 2.
 * Every field is set before showDialog(2), so the dialog reads this item's values.
 */
package com.mivorio.dev241078.app226678;

/**
 * Opens dialog 2 with only the item's title and description. The track fields are cleared just as
 * in ShowTrackInfoCallback when the result is null, but the pending item is cleared before the flag is set.
 */
final class Shoutcastradio_1599840786_72956512ca$ShowTrackInfoRunnable implements Runnable {

    final Shoutcastradio_1599840786_72956512ca owner; // = Shoutcastradio_1599840786_72956512ca.this
    final AudioItem item;

     Shoutcastradio_1599840786_72956512ca$ShowTrackInfoRunnable(final Shoutcastradio_1599840786_72956512ca owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset to 0 so no scroll position carries over from an earlier item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
