package com.mivorio.dev241078.app226678;

/**
 * Opens dialog 2 with only the item's title and description. The track fields are cleared just as
 * in $16 when the result is null, but access$5400 runs before the flag is set.
 */
final class Shoutcastradio_1599840786_72956512ca$17 implements Runnable {

    final Shoutcastradio_1599840786_72956512ca this$0; // = Shoutcastradio_1599840786_72956512ca.this
    final AudioItem val$item;

     Shoutcastradio_1599840786_72956512ca$17(final Shoutcastradio_1599840786_72956512ca shoutcastradio_1599840786_72956512ca1, AudioItem audioitem)
    {
        super();
        this$0 = shoutcastradio_1599840786_72956512ca1;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Shoutcastradio_1599840786_72956512ca.access$5200(this$0);
        Shoutcastradio_1599840786_72956512ca.access$5400(this$0);
        this$0.infoItemTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoTitle = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoItemDescription = val$item.description;
        Shoutcastradio_1599840786_72956512ca.access$5000(this$0);
        this$0.trackInfoAvailable = true;
        this$0.showDialog(2);
    }
}
