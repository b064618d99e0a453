/*
 * StreamInfoTask listener bound to one AudioItem. A result goes, with that item, to the owner's
 * showTrackInfoFor. onError never shows anything: it can only overwrite lastBadHtml, so after
 * several failures it holds the url of the latest parse or fetch error, and the result path leaves
 * it unchanged.
 */
package com.mivorio.dev241078.app226678;

import com.mivorio.dev241078.app226678.StreamInfoTask.ResultListener;

final class Shoutcastradio_1599840812_a50d9fc3c8$ShowTrackInfoResultListener implements ResultListener {
    final Shoutcastradio_1599840812_a50d9fc3c8 owner;
    final AudioItem item;

    Shoutcastradio_1599840812_a50d9fc3c8$ShowTrackInfoResultListener(Shoutcastradio_1599840812_a50d9fc3c8 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        // Hands the loaded stream info and the item it was requested for back to the owner.
        this.owner.showTrackInfoFor(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_PARSE and ERROR_FETCH keep the failed stream's address in lastBadHtml. Any
        // other error code is ignored.
        if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
            this.owner.lastBadHtml = url;
        }
    }
}
