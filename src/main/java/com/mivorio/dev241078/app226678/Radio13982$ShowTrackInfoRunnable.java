package com.mivorio.dev241078.app226678;

final class Radio13982$ShowTrackInfoRunnable implements Runnable {
    final Radio13982 this$0;
    final AudioItem val$item;

    Radio13982$ShowTrackInfoRunnable(Radio13982 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. All other fields are blanked.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
