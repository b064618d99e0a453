/*
 * Created in the outer activity's onPrepareDialog for live-stream items and given to a
 * StreamInfoTask. A result reaches outer.showTrackInfo together with the item. A url recorded in
 * outer.streamInfoError makes onPrepareDialog skip the status lookup for that uri afterwards; the
 * item is then shown with TrackInfo2.empty().
 */
package com.mivorio.dev241078.app226678;

/**
 * Receives the stream info lookup for item. Results go to the outer activity, and only error codes
 * ERROR_PARSE and ERROR_FETCH record the stream's url.
 */
final class Shoutcastradio_1599840119_0a5ea5650f$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Shoutcastradio_1599840119_0a5ea5650f outer;
    /**
     * Kept here because onResult gets only the TrackInfo2, not the item it belongs to.
     */
    final AudioItem item;
    
    Shoutcastradio_1599840119_0a5ea5650f$ShowTrackInfoResultListener(
            Shoutcastradio_1599840119_0a5ea5650f outer,
            AudioItem item
    ) {
        this.outer = outer;
        this.item = item;
        
    }
    @Override
    public final void onResult(final TrackInfo2 trackResult) {
        outer.showTrackInfo(
            item,
            trackResult
        );
    }
    @Override
    public final void onError(final String url, final int errorCode) {
        // Any other error code leaves streamInfoError unchanged.
        switch (errorCode) {
        case StreamInfoTask.ERROR_PARSE: {
            
            outer.streamInfoError = url;
            
            break;
        }
        case StreamInfoTask.ERROR_FETCH: {
            
            outer.streamInfoError = url;
            
            break;
        }
        }
    }
}
