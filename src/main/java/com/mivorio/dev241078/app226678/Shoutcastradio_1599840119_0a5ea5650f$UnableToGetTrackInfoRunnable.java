/*
 * Runnable posted by the outer activity's onPrepareDialog when dialog 3 opens with no pending
 * item; it removes that progress dialog again, with outer as the toast's context.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Shoutcastradio_1599840119_0a5ea5650f$UnableToGetTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840119_0a5ea5650f outer;
    
    Shoutcastradio_1599840119_0a5ea5650f$UnableToGetTrackInfoRunnable(
            final Shoutcastradio_1599840119_0a5ea5650f outer
                                           ) {
        this.outer = outer;
        
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show();
    }
}
