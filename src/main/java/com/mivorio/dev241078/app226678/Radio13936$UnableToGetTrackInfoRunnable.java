package com.mivorio.dev241078.app226678;

import android.widget.Toast;

final class Radio13936$UnableToGetTrackInfoRunnable implements Runnable {
    final Radio13936 this$0;

    Radio13936$UnableToGetTrackInfoRunnable(final Radio13936 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast saying track info could not be fetched.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
