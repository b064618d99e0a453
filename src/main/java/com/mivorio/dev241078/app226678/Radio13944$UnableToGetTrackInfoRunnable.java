/*
 * Runnable for a failed lookup. It removes dialog 3 and shows a long toast, touching no trackInfo
 * field, task or pending item.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13944$UnableToGetTrackInfoRunnable implements Runnable {
    final Radio13944 owner;

    Radio13944$UnableToGetTrackInfoRunnable(Radio13944 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
