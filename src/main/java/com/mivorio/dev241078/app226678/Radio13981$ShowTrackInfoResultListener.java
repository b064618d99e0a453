/*
 * Connects one StreamInfoTask lookup to the radio: a result goes to showTrackInfo with the bound
 * item, and a parse or fetch error overwrites lastBadHtml with the url.
 */
package com.mivorio.dev241078.app226678;

/**
 * This result listener is bound to one item. It shows that item's info on success.
 */
final class Radio13981$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener
        {
           final Radio13981 radio;
           final AudioItem item;

           Radio13981$ShowTrackInfoResultListener(Radio13981 radio, AudioItem item)
           {
               // The item is fixed at construction and is passed with every result.
               this.radio = radio;
               this.item = item;
           }

    @Override
    public final void onResult(TrackInfo2 trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // url is kept only for error codes ERROR_PARSE and ERROR_FETCH. All other codes are
        // ignored.
        if(errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH)
            radio.lastBadHtml = url;
    }
}
