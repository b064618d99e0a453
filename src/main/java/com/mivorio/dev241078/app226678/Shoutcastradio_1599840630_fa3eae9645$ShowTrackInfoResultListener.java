/*
 * StreamInfoTask listener tied to one AudioItem. Errors never open a dialog or toast: onError at
 * most overwrites lastBadHtml, so after several failures it holds the url of the latest parse or
 * fetch error.
 */
package com.mivorio.dev241078.app226678;

/**
 * Forwards stream-info results for the item that was looked up.
 */
final class Shoutcastradio_1599840630_fa3eae9645$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Shoutcastradio_1599840630_fa3eae9645 outer;
    final AudioItem item;

    Shoutcastradio_1599840630_fa3eae9645$ShowTrackInfoResultListener(Shoutcastradio_1599840630_fa3eae9645 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        // No dialog or field handling here; the TrackInfo2 is passed on unchanged, and
        // showTrackInfo decides what to display.
        this.outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_PARSE and ERROR_FETCH keep the url. All other errors are dropped.
        if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
            this.outer.lastBadHtml = url;
        }
    }
}
