/*
 * Runs when track info cannot be obtained. The owner's task, pending item and track fields all
 * keep their current values.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13982$UnableToGetTrackInfoRunnable implements Runnable {
    final Radio13982 owner;

    Radio13982$UnableToGetTrackInfoRunnable(Radio13982 owner) {
        this.owner = owner;
    }

    /**
     * Dismisses dialog 3 and shows a long toast instead of dialog 2.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
