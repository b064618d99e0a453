package com.mivorio.dev241078.app226678;

/**
 * Receives the stream info lookup for item. Results go to the outer activity, and only statuses -3
 * and -1 record the error message.
 */
final class Shoutcastradio_1599840119_0a5ea5650f$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Shoutcastradio_1599840119_0a5ea5650f outer;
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
    public final void onError(final String message, final int status) {
        // Any other status leaves streamInfoError unchanged.
        switch (status) {
        case -3: {
            
            outer.streamInfoError = message;
            
            break;
        }
        case -1: {
            
            outer.streamInfoError = message;
            
            break;
        }
        }
    }
}
