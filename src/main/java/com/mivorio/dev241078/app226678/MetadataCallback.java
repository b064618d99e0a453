package com.mivorio.dev241078.app226678;

/**
 * Fills in the track info of an audio item from the received metadata,
 * or with empty values when there is none, and shows the track info dialog.
 */
final class MetadataCallback implements TrackInfoCallback {
    final AudioItem item;
    final Shoutcastradio_1599840570_cab0b90d6b activity;
    
    MetadataCallback(final Shoutcastradio_1599840570_cab0b90d6b activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed and the fetch task cleared before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This is always cleared, even when metadata arrives. Only the title and description come
        // from the item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        // Unlike ShowTrackInfoRunnable, this is called after the track info fields have been
        // filled in.
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
