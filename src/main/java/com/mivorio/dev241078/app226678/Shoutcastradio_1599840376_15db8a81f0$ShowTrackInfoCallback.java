/*
 * Fills the owner's track-info fields when a TrackInfo lookup answers, then swaps dialog 3 for
 * dialog 2. Title and description always come from the AudioItem given at construction.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840376_15db8a81f0$ShowTrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1599840376_15db8a81f0 owner;
    final AudioItem item;

    Shoutcastradio_1599840376_15db8a81f0$ShowTrackInfoCallback(final Shoutcastradio_1599840376_15db8a81f0 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        // Clearing the task and pending item marks the lookup as done before the dialog is shown.
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
