package com.mivorio.dev241078.app226678;

/**
 * Opens dialog 2 with only the item's title and description. The track fields are cleared just as
 * in ShowTrackInfoCallback when the result is null, but the pending item is cleared before the flag is set.
 */
final class Shoutcastradio_1599840786_72956512ca$ShowTrackInfoRunnable implements Runnable {

    final Shoutcastradio_1599840786_72956512ca this$0; // = Shoutcastradio_1599840786_72956512ca.this
    final AudioItem val$item;

     Shoutcastradio_1599840786_72956512ca$ShowTrackInfoRunnable(final Shoutcastradio_1599840786_72956512ca shoutcastradio_1599840786_72956512ca1, AudioItem audioitem)
    {
        super();
        this$0 = shoutcastradio_1599840786_72956512ca1;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
