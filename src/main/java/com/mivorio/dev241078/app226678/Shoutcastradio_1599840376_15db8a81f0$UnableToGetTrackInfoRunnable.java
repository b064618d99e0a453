/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840376_15db8a81f0$UnableToGetTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840376_15db8a81f0 owner;

    Shoutcastradio_1599840376_15db8a81f0$UnableToGetTrackInfoRunnable(final Shoutcastradio_1599840376_15db8a81f0 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
