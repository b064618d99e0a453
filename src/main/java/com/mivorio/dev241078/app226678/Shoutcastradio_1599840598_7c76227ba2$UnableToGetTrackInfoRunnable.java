/*
 * Failure runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long
 * toast, with the owner as the toast's Context. No track-info field and not showingTrackInfo is
 * changed.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Shoutcastradio_1599840598_7c76227ba2$UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1599840598_7c76227ba2 owner;
  
  Shoutcastradio_1599840598_7c76227ba2$UnableToGetTrackInfoRunnable(Shoutcastradio_1599840598_7c76227ba2 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
