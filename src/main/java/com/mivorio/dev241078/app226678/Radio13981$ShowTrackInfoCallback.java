/*
 * Callback bound to one radio and AudioItem. It copies an optional TrackInfo and the item's title
 * and description into the radio's fields, then swaps dialog 3 for dialog 2. The item must be
 * non-null, because it is read without a check.
 */
package com.mivorio.dev241078.app226678;

final class Radio13981$ShowTrackInfoCallback implements TrackInfoCallback
        {
           final Radio13981 radio;
           final AudioItem item;

           Radio13981$ShowTrackInfoCallback(Radio13981 radio, AudioItem item)
           {
               this.radio = radio;
               this.item = item;
           }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The fields are filled in before the dialog is shown, so it shows this item rather than
        // a previous one. Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        // The finished task is dropped before any display field is written.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            // A non-null trackinfo is copied as it is, so null values inside it remain null.
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this item.
        radio.trackInfoShoutcast = "";
        // Title and description come from the item on both branches.
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is true when dialog 2 is requested.
        radio.showingTrackInfo = true;
        // The pending item is cleared only after every display field is set.
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
