package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1599840979_a1498be7b0 owner;

    TrackInfoErrorRunnable(Shoutcastradio_1599840979_a1498be7b0 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
