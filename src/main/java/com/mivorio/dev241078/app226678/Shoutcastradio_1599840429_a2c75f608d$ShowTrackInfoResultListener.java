package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Shoutcastradio_1599840429_a2c75f608d this$0;
    final AudioItem val$item;

    Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoResultListener(Shoutcastradio_1599840429_a2c75f608d shoutcastradio_1599840429_a2c75f608d, AudioItem audioitem) {
        this$0 = shoutcastradio_1599840429_a2c75f608d;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the text in lastBadHtml; all other errors are dropped.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        this$0.showTrackInfo(val$item, trackinfo2);
    }
}
