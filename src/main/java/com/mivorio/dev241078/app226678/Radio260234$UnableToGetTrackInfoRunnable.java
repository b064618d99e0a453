/*
 * Runnable that closes a Radio260234 owner's dialog 3 and then shows a long toast saying the track
 * info could not be got.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

    final class Radio260234$UnableToGetTrackInfoRunnable implements Runnable {
      final Radio260234 owner;
      
      Radio260234$UnableToGetTrackInfoRunnable(Radio260234 owner) {
        this.owner = owner;
      }
      
      @Override
      public final void run() {
        // Dialog 3 is removed before the toast is shown.
        owner.removeDialog(3);
        
        // The owner serves as the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
      }
    }
