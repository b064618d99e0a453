package com.mivorio.dev241078.app226678;

final class Radio83702$ShowTrackInfoResultListener
    implements StreamInfoTask.ResultListener
{

    final Radio83702 outerInstance;
    final AudioItem item;

    Radio83702$ShowTrackInfoResultListener(Radio83702 radio83702, AudioItem audioitem)
    {
        outerInstance = radio83702;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        outerInstance.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the url in lastBadHtml; other errors are ignored.
        if (i == -3 || i == -1)
        {
            outerInstance.lastBadHtml = s;
        }
    }
}
