package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. It touches the UI, so run it on the main thread.
 */
final class TrackInfoErrorTask implements Runnable {
    private final Radio13942 radio;

    TrackInfoErrorTask(Radio13942 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }
}
