/*
 * StreamInfoTask listener bound to one AudioItem at construction. A result is handed to the
 * owner's showTrackInfo together with that item, so the owner knows which item the TrackInfo2
 * belongs to. An error only updates lastBadHtml.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Shoutcastradio_1599840429_a2c75f608d owner;
    final AudioItem item;

    Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoResultListener(Shoutcastradio_1599840429_a2c75f608d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_PARSE and ERROR_FETCH keep the url in lastBadHtml; all other errors are
        // dropped.
        if(errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH)
            owner.lastBadHtml = url;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        // trackinfo2 is passed on as received, with no null check.
        owner.showTrackInfo(item, trackinfo2);
    }
}
