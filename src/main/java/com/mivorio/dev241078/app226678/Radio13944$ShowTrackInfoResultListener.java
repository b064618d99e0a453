/*
 * Routes a StreamInfoTask outcome for one AudioItem to the owner. A result is passed with the item
 * to showTrackInfo, and some errors record the failing url.
 */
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
    public final void onError(String url, int errorCode) {
        // Only statuses ERROR_PARSE and ERROR_FETCH keep the url in lastBadHtml; every other error
        // is dropped.
        if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
            // Overwrites any url kept from an earlier error.
            this.owner.lastBadHtml = url;
        }
    }
}
