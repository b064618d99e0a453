package com.mivorio.dev241078.app226678;

final class Radio13936$ShowTrackInfoRunnable implements Runnable {
    final Radio13936 this$0;
    final AudioItem val$item;
    
    Radio13936$ShowTrackInfoRunnable(final Radio13936 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Shows the same dialog as the loaded case, but with artist, album and year always empty.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackItem = null;
        // Title and description come from the item, so the dialog still has content.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
