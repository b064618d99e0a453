/*
 * Routes a stream-info lookup for one AudioItem back to the owner: a result goes to showTrackInfo
 * together with that item, and a fetch or parse failure is stored in the owner's lastBadUrl.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840376_15db8a81f0$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Shoutcastradio_1599840376_15db8a81f0 owner;
    final AudioItem item;

    Shoutcastradio_1599840376_15db8a81f0$ShowTrackInfoResultListener(final Shoutcastradio_1599840376_15db8a81f0 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        // The item captured at construction is passed along because the result itself does not
        // name it.
        owner.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_PARSE and ERROR_FETCH record the url. Other codes are ignored.
        if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
            owner.lastBadUrl = url;
        }
    }
}
