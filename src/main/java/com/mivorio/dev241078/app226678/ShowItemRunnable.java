/*
 * Opens dialog 2 for an AudioItem without any lookup result. It closes dialog 3, clears the
 * pending task and item, fills in only the title and description, blanks the artist, album, year
 * and shoutcast fields, and resets the scroll position to the top.
 */
package com.mivorio.dev241078.app226678;

final class ShowItemRunnable implements Runnable
{
    final Shoutcastradio_1599840148_bd7ecc3fb8 activity;
    final AudioItem item;

    ShowItemRunnable(Shoutcastradio_1599840148_bd7ecc3fb8 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
