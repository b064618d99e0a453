package com.mivorio.dev241078.app226678;

/**
 * Passes the stream info result for this one item on to the outer activity.
 */
final class Shoutcastradio_1599840786_72956512ca$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener{

    final Shoutcastradio_1599840786_72956512ca this$0;// = Shoutcastradio_1599840786_72956512ca.this

    final AudioItem val$item;

     Shoutcastradio_1599840786_72956512ca$ShowTrackInfoResultListener(final Shoutcastradio_1599840786_72956512ca this$0, AudioItem audioitem)
    {
        super();
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        this$0.showTrackInfo(val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 are kept. Any other message is dropped and the previous one stays.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
