/*
 * Runnable for the failure path: it removes the owner's progress dialog 3 and shows a long
 * unable_to_get_track_info toast, using owner as the toast's context.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599839600_aadc906594$UnableToGetTrackInfoRunnable implements Runnable {
  final Shoutcastradio_1599839600_aadc906594 owner;

  Shoutcastradio_1599839600_aadc906594$UnableToGetTrackInfoRunnable(Shoutcastradio_1599839600_aadc906594 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dismisses dialog 3 first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
