/*
 * The result callback for one item, paired with a fallback runnable that fills the same fields and
 * a failure runnable that only shows a toast. Whichever of these runs, dialog 3 is removed first.
 * The two display paths write the same set of outer fields and then request dialog 2.
 */
package com.mivorio.dev241078.app226678;

/**
 * Fills the outer track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Radio13959$ShowTrackInfoCallback implements TrackInfoCallback {

    final Radio13959 outer;
    final AudioItem item;

    Radio13959$ShowTrackInfoCallback(Radio13959 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);

        // The task is nulled before any field is written, so the outer no longer holds the
        // finished lookup.
        outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            // A non-null result is copied field by field without checks, so a null artist, album
            // or year inside it stays null.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, so no text from an earlier track remains.
        outer.trackInfoShoutcast = "";
        // The item is read without a null check, so a null item throws here or at the title line
        // above.
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        // Set before showDialog, so the dialog is built with showingTrackInfo true.
        outer.showingTrackInfo = true;

        // This is cleared last, after the flag, just before dialog 2 is requested.
        outer.pendingTrackInfoItem = null;

        outer.showDialog(2);
    }
}
