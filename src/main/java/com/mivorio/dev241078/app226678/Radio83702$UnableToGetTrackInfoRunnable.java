package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio83702$UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Radio83702 outerInstance;

    Radio83702$UnableToGetTrackInfoRunnable(Radio83702 radio83702)
    {
        outerInstance = radio83702;
    }

    @Override
    public final void run()
    {
        outerInstance.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(outerInstance, R.string.unable_to_get_track_info, 1).show();
    }
}
