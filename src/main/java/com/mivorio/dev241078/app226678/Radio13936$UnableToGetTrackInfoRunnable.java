/*
 * Runnable for a failed lookup. It leaves the owner's trackInfo fields, lookup task and pending
 * item as they were, and it does not show dialog 2.
 */
package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13936$UnableToGetTrackInfoRunnable implements Runnable {
    final Radio13936 owner;

    Radio13936$UnableToGetTrackInfoRunnable(final Radio13936 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast saying track info could not be fetched.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
