package com.mivorio.dev241078.app226678;

/**
 * Passes the track info of an audio item on to the activity and keeps
 * the HTML that came with error codes -1 and -3.
 */
final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
    final AudioItem item;
    final Shoutcastradio_1599840570_cab0b90d6b activity;
    
    TrackInfoResultListener(final Shoutcastradio_1599840570_cab0b90d6b activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoReceived(final TrackInfo2 info) {
        this.activity.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void onInfoError(final String html, final int errorId) {
        // The default case is empty, so falling through into it from -1 does nothing. Every other
        // error code is ignored.
        switch (errorId) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = html;
            }
            default: {}
        }
    }
}
