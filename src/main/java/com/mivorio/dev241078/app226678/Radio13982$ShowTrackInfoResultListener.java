package com.mivorio.dev241078.app226678;

final class Radio13982$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio13982 this$0;
    final AudioItem val$item;

    Radio13982$ShowTrackInfoResultListener(Radio13982 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this$0.showTrackInfo(val$item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = url;
        }
    }
}
