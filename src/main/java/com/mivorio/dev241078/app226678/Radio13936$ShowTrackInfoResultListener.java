package com.mivorio.dev241078.app226678;

final class Radio13936$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio13936 this$0;
    final AudioItem val$item;
    
    Radio13936$ShowTrackInfoResultListener(final Radio13936 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfo(this.val$item, trackInfo2);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the response text in lastBadHtml. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
