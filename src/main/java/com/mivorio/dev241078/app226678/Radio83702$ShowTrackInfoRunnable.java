/*
 * Shows dialog 2 for one item in Radio83702 without any fetched tags. It closes dialog 3, clears
 * the fetch task and fills the details fields from the item alone, with the other fields blank.
 */
package com.mivorio.dev241078.app226678;

final class Radio83702$ShowTrackInfoRunnable
    implements Runnable
{

    final Radio83702 outerInstance;
    final AudioItem item;

    Radio83702$ShowTrackInfoRunnable(Radio83702 outerInstance, AudioItem item)
    {
        this.outerInstance = outerInstance;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Unlike the callback path, only the title and description come from the item. Here the
        // pending item is cleared before the fields are filled.
        outerInstance.removeDialog(3);
        outerInstance.trackInfoTask = null;
        outerInstance.pendingTrackItem = null;
        outerInstance.trackInfoTitle = item.title;
        outerInstance.trackInfoArtist = "";
        outerInstance.trackInfoAlbum = "";
        outerInstance.trackInfoYear = "";
        outerInstance.trackInfoShoutcast = "";
        outerInstance.trackInfoDescription = item.description;
        // The scroll offset starts at zero for each shown item.
        outerInstance.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true when the dialog is shown.
        outerInstance.showingTrackInfo = true;
        outerInstance.showDialog(2);
    }
}
