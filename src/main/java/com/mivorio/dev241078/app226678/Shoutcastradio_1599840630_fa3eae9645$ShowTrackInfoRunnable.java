/*
 * Runnable for one AudioItem that opens dialog 2 without any looked-up details. It removes dialog
 * 3, drops the outer's infoTask and pendingAudioItem, blanks artist, album, year and shoutcast,
 * and takes title and description from the item before showing dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840630_fa3eae9645$ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840630_fa3eae9645 outer;
    final AudioItem item;

    Shoutcastradio_1599840630_fa3eae9645$ShowTrackInfoRunnable(Shoutcastradio_1599840630_fa3eae9645 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    /**
     * Same outcome as the track-info callback but with no lookup result, so artist, album and year
     * are always empty. Here pendingAudioItem is cleared before the fields are set.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingAudioItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Reset so no scroll position carries over from an earlier item.
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog is created while already marked as showing.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
