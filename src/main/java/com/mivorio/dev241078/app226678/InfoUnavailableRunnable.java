/*
 * Runnable that closes dialog 3 on the Radio13955 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class InfoUnavailableRunnable implements Runnable {
    final Radio13955 radio;

    InfoUnavailableRunnable(final Radio13955 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
