/*
 * Callback for a track-info lookup on one AudioItem. It fills the owner's shared track-info
 * fields, then swaps dialog 3 for dialog 2, taking artist, album and year from the TrackInfo when
 * there is one. trackInfoTask is cleared first and pendingTrackItem last, just before
 * showDialog(2), so the owner holds neither once dialog 2 is requested.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoCallback implements TrackInfoCallback {

    final Shoutcastradio_1599840429_a2c75f608d owner;
    final AudioItem item;

    Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoCallback(Shoutcastradio_1599840429_a2c75f608d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, and title and description always come from
        // the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset to 0 on every call, so each item's details start from a zero scroll offset.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
