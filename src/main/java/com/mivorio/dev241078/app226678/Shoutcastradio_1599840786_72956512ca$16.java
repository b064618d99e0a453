package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840786_72956512ca$16 implements TrackInfoCallback
{

    final Shoutcastradio_1599840786_72956512ca this$0; // = Shoutcastradio_1599840786_72956512ca.this;

    final AudioItem val$item;

     Shoutcastradio_1599840786_72956512ca$16(final Shoutcastradio_1599840786_72956512ca this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, and the track fields are all set before it
        // appears.
        this$0.removeDialog(3);
        Shoutcastradio_1599840786_72956512ca.access$5200(this$0);
        this$0.infoItemTitle = val$item.title;
        // A null result still opens dialog 2, with artist, title and album left empty. In that
        // case only the item's title and description are shown.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoTitle = trackinfo.title;
            this$0.infoAlbum = trackinfo.album;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoTitle = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoItemDescription = val$item.description;
        Shoutcastradio_1599840786_72956512ca.access$5000(this$0);
        // The flag is set before access$5400 runs and before the dialog opens.
        this$0.trackInfoAvailable = true;
        Shoutcastradio_1599840786_72956512ca.access$5400(this$0);
        this$0.showDialog(2);
    }
}
