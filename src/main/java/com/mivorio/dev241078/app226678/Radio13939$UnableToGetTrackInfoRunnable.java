/*
 * Runnable for a failed lookup. It only swaps dialog 3 for a long toast, leaving infoTask,
 * pendingItem and the trackInfo fields as they were.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13939$UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Radio13939 radio;

  Radio13939$UnableToGetTrackInfoRunnable(Radio13939 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind the message.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
