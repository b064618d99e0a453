/*
 * TrackInfoCallback bound to one AudioItem: when a TrackInfo arrives, it copies the result into
 * the outer activity's track-info fields and opens dialog 2. Title and description always come
 * from the stored item, never from the result, and the shoutcast field is always blanked.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840630_fa3eae9645$ShowTrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1599840630_fa3eae9645 outer;
    final AudioItem item;

    Shoutcastradio_1599840630_fa3eae9645$ShowTrackInfoCallback(Shoutcastradio_1599840630_fa3eae9645 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    /**
     * Fills the outer track-info fields and shows dialog 2. Dialog 3 is removed first.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // Drops the outer's reference to the lookup task, now that its result has arrived;
        // pendingAudioItem is cleared later, just before showDialog(2).
        this.outer.infoTask = null;
        this.outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        // Reset to 0 so no scroll position carries over from an earlier item.
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog sees that track info is showing.
        this.outer.showingTrackInfo = true;
        this.outer.pendingAudioItem = null;
        this.outer.showDialog(2);
    }
}
