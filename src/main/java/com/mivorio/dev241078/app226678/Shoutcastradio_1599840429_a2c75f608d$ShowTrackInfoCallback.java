package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoCallback implements TrackInfoCallback {

    final Shoutcastradio_1599840429_a2c75f608d this$0;
    final AudioItem val$item;

    Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoCallback(Shoutcastradio_1599840429_a2c75f608d shoutcastradio_1599840429_a2c75f608d, AudioItem audioitem) {
        this$0 = shoutcastradio_1599840429_a2c75f608d;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, and title and description always come from
        // the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
