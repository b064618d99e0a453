package com.mivorio.dev241078.app226678;

final class Radio13944$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio13944 owner;
    final AudioItem item;

    Radio13944$ShowTrackInfoResultListener(Radio13944 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int status) {
        // Only statuses -3 and -1 keep the message in lastBadHtml; every other error is dropped.
        if (status == -3 || status == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
