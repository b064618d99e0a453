package com.mivorio.dev241078.app226678;

/**
 * This result listener is bound to one item. It shows that item's info on success.
 */
final class Radio13981$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener
        {
           final Radio13981 radio;
           final AudioItem item;

           Radio13981$ShowTrackInfoResultListener(Radio13981 radio1, AudioItem audioitem)
           {
               super();
               radio = radio1;
               item = audioitem;
           }

    @Override
    public final void onResult(TrackInfo2 trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // s is kept only for error codes -3 and -1. All other codes are ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
