/*
 * Failure runnable holding only the owner, which is also the toast's Context. run removes dialog 3
 * and shows the unable_to_get_track_info string for Toast.LENGTH_LONG, leaving showingTrackInfo
 * and the pending item as they were.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the info dialog. No track fields are changed.
 */
final class Shoutcastradio_1599840786_72956512ca$UnableToGetTrackInfoRunnable implements Runnable {

    final Shoutcastradio_1599840786_72956512ca owner;

     Shoutcastradio_1599840786_72956512ca$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840786_72956512ca owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
