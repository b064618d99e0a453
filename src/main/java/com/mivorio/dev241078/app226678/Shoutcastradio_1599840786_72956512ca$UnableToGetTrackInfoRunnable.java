package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the info dialog. No track fields are changed.
 */
final class Shoutcastradio_1599840786_72956512ca$UnableToGetTrackInfoRunnable implements Runnable {

    final Shoutcastradio_1599840786_72956512ca this$0; // = Shoutcastradio_1599840786_72956512ca.this;

     Shoutcastradio_1599840786_72956512ca$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840786_72956512ca shoutcastradio_1599840786_72956512ca1)
    {
        super();
        this$0 = shoutcastradio_1599840786_72956512ca1;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
