/*
 * Forwards a StreamInfoTask outcome for one AudioItem to the owner. A TrackInfo2 result goes with
 * the item to showTrackInfo, and an error may record the url it was given.
 */
package com.mivorio.dev241078.app226678;

final class Radio13936$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio13936 owner;
    final AudioItem item;
    
    Radio13936$ShowTrackInfoResultListener(final Radio13936 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        this.owner.showTrackInfo(this.item, trackInfo2);
    }
    
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes ERROR_PARSE and ERROR_FETCH keep the response text in lastBadHtml. Other codes
        // are ignored.
        if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
            // Each qualifying error overwrites the url stored by the previous one.
            this.owner.lastBadHtml = url;
        }
    }
}
