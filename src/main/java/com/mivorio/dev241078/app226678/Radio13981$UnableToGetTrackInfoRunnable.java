/*
 * Failure path for a track-info lookup. The radio is the toast's Context, and none of its track
 * fields are touched.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13981$UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio13981 radio;

    Radio13981$UnableToGetTrackInfoRunnable(Radio13981 radio)
    {
        this.radio = radio;
    }

    /**
     * Dialog 3 is removed before the failure toast so that it does not stay on screen.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
