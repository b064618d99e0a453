/*
 * TrackInfoCallback tied to one AudioItem. When the lookup returns a TrackInfo, possibly null,
 * onTrackInfo copies it and the item's title and description into the owner's fields, drops
 * trackInfoTask and pendingTrackItem, and opens dialog 2. The shoutcast field is always blanked;
 * only artist, album and year are taken from the result.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840786_72956512ca$ShowTrackInfoCallback implements TrackInfoCallback
{

    final Shoutcastradio_1599840786_72956512ca owner;

    final AudioItem item;

     Shoutcastradio_1599840786_72956512ca$ShowTrackInfoCallback(final Shoutcastradio_1599840786_72956512ca owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, and the track fields are all set before it
        // appears.
        owner.removeDialog(3);
        // Drops the owner's reference to the lookup task, since its result has now arrived.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, year and album left empty. In that
        // case only the item's title and description are shown.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoYear = trackinfo.year;
            owner.trackInfoAlbum = trackinfo.album;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so no scroll position carries over from an earlier item.
        owner.trackInfoScrollY = 0;
        // The flag is set before the pending item is cleared and before the dialog opens.
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
