package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Removes the track info progress dialog and tells the user that the
 * track info could not be fetched.
 */
final class ErrorToastRunnable implements Runnable {
    final Shoutcastradio_1599840570_cab0b90d6b activity;
    
    ErrorToastRunnable(final Shoutcastradio_1599840570_cab0b90d6b activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Unlike the success paths, the fetch task is not cleared
        // here.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
