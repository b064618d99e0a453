/*
 * Failure runnable for a track-info lookup. It removes dialog 3 and shows the long
 * unable_to_get_track_info toast on the radio.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13964$UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Radio13964 radio;

  Radio13964$UnableToGetTrackInfoRunnable(Radio13964 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
