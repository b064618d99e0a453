package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio13980 radio;

    TrackInfoErrorRunnable(Radio13980 r) {
        this.radio = r;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }

}
