/*
 * Closes dialog 3 of Radio83702 and shows the unable_to_get_track_info message in a long toast.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio83702$UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Radio83702 outerInstance;

    /**
     * The activity is both the owner of the dialog and the toast's context.
     */
    Radio83702$UnableToGetTrackInfoRunnable(Radio83702 outerInstance)
    {
        this.outerInstance = outerInstance;
    }

    @Override
    public final void run()
    {
        outerInstance.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(outerInstance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
