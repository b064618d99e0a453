/*
 * Handles the result of a track-info lookup for one AudioItem. It copies the item's title and
 * description and the lookup's artist, album and year into the activity's trackInfo fields, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class ItemInfoCallback implements TrackInfoCallback
{
    final Shoutcastradio_1599840148_bd7ecc3fb8 activity;
    final AudioItem item;

    ItemInfoCallback(Shoutcastradio_1599840148_bd7ecc3fb8 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
