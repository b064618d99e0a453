/*
 * Listener bound to one owner and AudioItem. A result is forwarded to showTrackInfo with that
 * item, and a parse or fetch error keeps its url in lastBadHtml.
 */
package com.mivorio.dev241078.app226678;

final class Radio13982$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio13982 owner;
    final AudioItem item;

    Radio13982$ShowTrackInfoResultListener(Radio13982 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        // The item fixed at construction is passed along, not any item the owner holds now.
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes ERROR_PARSE and ERROR_FETCH record the URL. Other codes are ignored.
        if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
            // Later qualifying errors overwrite this, so only the most recent url remains.
            owner.lastBadHtml = url;
        }
    }
}
