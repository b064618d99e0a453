/*
 * Failure path for the owner's track-info lookup. It closes dialog 3 and shows a long toast with
 * the unable_to_get_track_info string, using the owner as the Context. No track-info field is
 * changed.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840198_97616381ed$UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1599840198_97616381ed owner;
  
  Shoutcastradio_1599840198_97616381ed$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840198_97616381ed owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed before the toast is shown.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
