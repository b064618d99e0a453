/*
 * Runs when no track info could be obtained. It leaves the outer's track fields and pending state
 * as they are.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast.
 */
final class Radio13959$UnableToGetTrackInfoRunnable implements Runnable {

    final Radio13959 outer;

    Radio13959$UnableToGetTrackInfoRunnable(Radio13959 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        // Removing dialog 3 first means it is gone before the toast shows.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
