/*
 * Runnable that opens dialog 2 for one item when there is no lookup data. It writes the same radio
 * fields as the callback, but with empty strings in place of the looked-up values.
 */
package com.mivorio.dev241078.app226678;

final class Radio13981$ShowTrackInfoRunnable implements Runnable
        {
            final Radio13981 radio;
            final AudioItem item;

            Radio13981$ShowTrackInfoRunnable(Radio13981 radio, AudioItem item)
            {
                this.radio = radio;
                this.item = item;
            }

    /**
     * This shows the dialog with only the item's title and description, leaving the other track
     * fields empty. Unlike the info callback, it clears the pending item before setting the
     * fields.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The task and the pending item are both cleared before any field is written.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll is reset so the dialog opens at its top.
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2), matching the callback's order.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
