/*
 * Connects one StreamInfoTask lookup to the outer: results go to showTrackInfo with the bound
 * item, and parse or fetch errors overwrite lastBadHtml.
 */
package com.mivorio.dev241078.app226678;

/**
 * Forwards stream info results for one AudioItem to the outer activity.
 */
final class Radio13959$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Radio13959 outer;
    final AudioItem item;

    Radio13959$ShowTrackInfoResultListener(Radio13959 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        // The item comes from the constructor, not from the outer's current state.
        outer.showTrackInfo(item, trackInfo2);
    }

    /**
     * Other error codes are dropped without any action.
     */
    @Override
    public final void onError(String url, int errorCode) {

        // keep the failed url for these error codes
        if (errorCode == StreamInfoTask.ERROR_PARSE ||
            errorCode == StreamInfoTask.ERROR_FETCH) {
            // Each qualifying error overwrites the previous value, so only the latest failing url
            // is kept.
            outer.lastBadHtml = url;
        }
    }
}
