/*
 * Failure runnable that reports the failure with the unable_to_get_track_info text, using the
 * outer activity as the toast's Context. No track-info field, task or pending item is touched.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840630_fa3eae9645$UnableToGetTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840630_fa3eae9645 outer;

    Shoutcastradio_1599840630_fa3eae9645$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840630_fa3eae9645 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast reports the failure.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
