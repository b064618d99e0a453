/*
 * Failure step of a track info request. The owner serves as the Context for the toast and as the
 * host of dialog 3. Unlike the show paths, it leaves trackInfoTask and the pending item as they
 * are.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Failure path. It drops the message dialog and shows a long toast, and leaves the track info
 * fields unchanged.
 */
final class Shoutcastradio_1599840861_2dea3dff3f$UnableToGetTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840861_2dea3dff3f owner;
    Shoutcastradio_1599840861_2dea3dff3f$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840861_2dea3dff3f owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // remove the dialog with messaging.
        owner.removeDialog(3);
        // and show an error message
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
