package com.mivorio.dev241078.app226678;

import android.widget.Toast;

    final class Radio260234$UnableToGetTrackInfoRunnable implements Runnable {
      final Radio260234 owner;
      
      Radio260234$UnableToGetTrackInfoRunnable(Radio260234 radio) {
        owner = radio;
      }
      
      @Override
      public final void run() {
        // Dialog 3 is removed before the toast is shown.
        owner.removeDialog(3);
        
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
                       1).show();
      }
    }
