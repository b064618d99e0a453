/*
 * Passes the result of a StreamInfoTask for one item on to the activity's showTrackInfo, and on
 * failure may keep the failing url in lastBadHtml.
 */
package com.mivorio.dev241078.app226678;

final class Radio83702$ShowTrackInfoResultListener
    implements StreamInfoTask.ResultListener
{

    final Radio83702 outerInstance;
    final AudioItem item;

    Radio83702$ShowTrackInfoResultListener(Radio83702 outerInstance, AudioItem item)
    {
        this.outerInstance = outerInstance;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        // The item given at construction goes along, so the result stays tied to the item it was
        // fetched for.
        outerInstance.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes ERROR_PARSE and ERROR_FETCH keep the url in lastBadHtml; other errors
        // are ignored.
        if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH)
        {
            outerInstance.lastBadHtml = url;
        }
    }
}
