package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840786_72956512ca$ShowTrackInfoCallback implements TrackInfoCallback
{

    final Shoutcastradio_1599840786_72956512ca this$0; // = Shoutcastradio_1599840786_72956512ca.this;

    final AudioItem val$item;

     Shoutcastradio_1599840786_72956512ca$ShowTrackInfoCallback(final Shoutcastradio_1599840786_72956512ca this$0, AudioItem audioitem)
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
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens dialog 2, with artist, year and album left empty. In that
        // case only the item's title and description are shown.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoYear = trackinfo.year;
            this$0.trackInfoAlbum = trackinfo.album;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before the pending item is cleared and before the dialog opens.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
