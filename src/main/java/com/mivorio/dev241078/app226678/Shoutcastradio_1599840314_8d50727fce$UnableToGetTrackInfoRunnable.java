/*
 * Only dialog 3 and the toast are affected. infoTask, pendingTrackInfoItem and every track-info
 * field keep their values, and the activity serves as the Toast Context for the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a toast that no track info could be fetched.
 */
final class Shoutcastradio_1599840314_8d50727fce$UnableToGetTrackInfoRunnable implements Runnable {
   final Shoutcastradio_1599840314_8d50727fce activity;

   Shoutcastradio_1599840314_8d50727fce$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840314_8d50727fce activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
