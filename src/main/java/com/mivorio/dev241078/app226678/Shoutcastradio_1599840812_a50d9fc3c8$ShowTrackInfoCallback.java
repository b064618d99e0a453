/*
 * TrackInfoCallback for one AudioItem. onTrackInfo takes the lookup result, possibly null, clears
 * the owner's pendingTask and pendingItem, fills the track-info fields and opens dialog 2. Title
 * and description always come from the item, never the result, and the shoutcast field is always
 * blank.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840812_a50d9fc3c8$ShowTrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1599840812_a50d9fc3c8 owner;
    final AudioItem item;

    Shoutcastradio_1599840812_a50d9fc3c8$ShowTrackInfoCallback(Shoutcastradio_1599840812_a50d9fc3c8 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and every track-info field is filled before showDialog(2), because
        // dialog 2 shows these fields.
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // With no info, the fields are set to empty strings so the dialog does not show values
        // left from an earlier item.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Reset so no scroll position carries over from an earlier item.
        this.owner.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog is created while already marked as showing.
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
