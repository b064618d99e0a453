package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoRunnable implements Runnable {

    final Shoutcastradio_1599840429_a2c75f608d this$0;
    final AudioItem val$item;

    Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoRunnable(Shoutcastradio_1599840429_a2c75f608d shoutcastradio_1599840429_a2c75f608d, AudioItem audioitem) {
        this$0 = shoutcastradio_1599840429_a2c75f608d;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Used when no track info is available. Artist, album, year and Shoutcast are cleared so
        // values from an earlier track are not shown with this item.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
