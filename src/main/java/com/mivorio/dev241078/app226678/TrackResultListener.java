/*
 * Passes StreamInfoTask results for one AudioItem to Radio13942: a result goes to showTrackInfo.
 */
package com.mivorio.dev241078.app226678;

final class TrackResultListener implements StreamInfoTask.ResultListener {
    private final Radio13942 radio;
    private final AudioItem item;

    TrackResultListener(Radio13942 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // ignored.
        if (error == -3 || error == -1) {
            radio.lastBadHtml = html;
        }
    }
}
