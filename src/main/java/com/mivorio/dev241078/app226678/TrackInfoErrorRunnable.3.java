package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Shoutcastradio_1599840148_bd7ecc3fb8 activity;

    TrackInfoErrorRunnable(Shoutcastradio_1599840148_bd7ecc3fb8 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(
            activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show(
        );
    }
}
