package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13954$UnableToGetTrackInfoRunnable
                implements Runnable {
            final Radio13954 this$0;

            @Override
            public final void run() {
                this$0.removeDialog(3);
                // Closes dialog 3 and shows a long toast, since a duration of 1 is
                // Toast.LENGTH_LONG.
                Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
            }

            Radio13954$UnableToGetTrackInfoRunnable(Radio13954 radio13954) {
                this$0 = radio13954;
            }
        }
