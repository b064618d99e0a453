/*
 * Once run, closes dialog 3 on the owner and shows a long toast saying track info could not be
 * got.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    /**
     * Also serves as the Context for the toast.
     */
    final Shoutcastradio_1599840280_fc8418206a owner;

    TrackErrorRunnable(Shoutcastradio_1599840280_fc8418206a shoutcastradio_1599840280_fc8418206a) {
        owner = shoutcastradio_1599840280_fc8418206a;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
