/*
 * Runs when track info could not be obtained, and does not clear trackInfoTask or pendingTrackItem
 * either. The long toast uses the owner as its Context and shows the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840429_a2c75f608d$UnableToGetTrackInfoRunnable implements Runnable {

    final Shoutcastradio_1599840429_a2c75f608d owner;

    Shoutcastradio_1599840429_a2c75f608d$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840429_a2c75f608d owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only removes dialog 3 and shows a message, leaving the track-info fields untouched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
