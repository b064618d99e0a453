package com.mivorio.dev241078.app226678;

/**
 * Shows the track info dialog of an audio item without any metadata.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Shoutcastradio_1599840570_cab0b90d6b activity;
    
    ShowTrackInfoRunnable(final Shoutcastradio_1599840570_cab0b90d6b activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.removeLoadingDialog();
        // This runs before the fields below are set, so at that point they still hold the previous
        // track's values.
        this.activity.onTrackInfoStarted();
        this.activity.trackInfoTitle = this.item.title;
        // These are the same empty values MetadataCallback uses when no metadata arrives.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showAds();
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
