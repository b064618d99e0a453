/*
 * Listener for one AudioItem's stream lookup. onResult hands the TrackInfo2, unchanged, to
 * owner.showTrackInfo together with the item. onError only records a url and never shows a dialog
 * or toast.
 */
package com.mivorio.dev241078.app226678;

/**
 * Passes the stream info result for this one item on to the outer activity.
 */
final class Shoutcastradio_1599840786_72956512ca$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener{

    final Shoutcastradio_1599840786_72956512ca owner;// = Shoutcastradio_1599840786_72956512ca.this

    final AudioItem item;

     Shoutcastradio_1599840786_72956512ca$ShowTrackInfoResultListener(final Shoutcastradio_1599840786_72956512ca owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        // The stored item is what ties this result to the entry it was requested for.
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only ERROR_PARSE and ERROR_FETCH urls are kept. Any other is dropped and the previous
        // one stays.
        if(errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH)
            owner.lastBadHtml = url;
    }
}
