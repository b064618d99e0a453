/*
 * Failure runnable holding only the owner, which is the toast's Context. It changes no track-info
 * field, no task or pending item reference and not showingTrackInfo, so the owner keeps the state
 * it had before.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840812_a50d9fc3c8$UnableToGetTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840812_a50d9fc3c8 owner;

    Shoutcastradio_1599840812_a50d9fc3c8$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840812_a50d9fc3c8 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first. The long toast then replaces the track-info dialog when no
        // info can be shown.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
