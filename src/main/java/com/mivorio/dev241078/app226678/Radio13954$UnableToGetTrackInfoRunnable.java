/*
 * Failure handler for a track-info lookup on one owner. Running it changes none of the owner's
 * track fields.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13954$UnableToGetTrackInfoRunnable
                implements Runnable {
            /**
             * This is the Context for the toast and also the object whose dialog 3 is removed.
             */
            final Radio13954 owner;

            @Override
            public final void run() {
                owner.removeDialog(3);
                // Closes dialog 3 and shows a long toast.
                Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }

            Radio13954$UnableToGetTrackInfoRunnable(Radio13954 owner) {
                this.owner = owner;
            }
        }
