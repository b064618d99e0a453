package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840429_a2c75f608d$UnableToGetTrackInfoRunnable implements Runnable {

    final Shoutcastradio_1599840429_a2c75f608d this$0;

    Shoutcastradio_1599840429_a2c75f608d$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840429_a2c75f608d shoutcastradio_1599840429_a2c75f608d) {
        this$0 = shoutcastradio_1599840429_a2c75f608d;
    }

    @Override
    public final void run() {
        // Only removes dialog 3 and shows a message, leaving the track-info fields untouched.
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
