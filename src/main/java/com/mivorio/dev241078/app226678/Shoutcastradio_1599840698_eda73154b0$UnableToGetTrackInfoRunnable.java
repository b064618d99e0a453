/*
 * Runnable built with only the activity, because the failure path shows no item data. The activity
 * serves as the toast's Context, and the message comes from the unable_to_get_track_info string
 * resource.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast. No trackInfo field or showingTrackInfo is
 * changed.
 */
final class Shoutcastradio_1599840698_eda73154b0$UnableToGetTrackInfoRunnable implements Runnable {
  final Shoutcastradio_1599840698_eda73154b0 activity;

  Shoutcastradio_1599840698_eda73154b0$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840698_eda73154b0 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
