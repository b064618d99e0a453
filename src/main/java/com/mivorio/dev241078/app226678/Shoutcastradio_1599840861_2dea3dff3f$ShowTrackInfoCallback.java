/*
 * Callback bound to one AudioItem that runs once a TrackInfo lookup for it completes. onTrackInfo
 * drops the owner's trackInfoTask and pendingTrackItem, fills the owner's track-info fields from
 * the item and the result, blanks the shoutcast field and sets showingTrackInfo. Only then does it
 * call showDialog(2), so the dialog opens after every field is set.
 */
package com.mivorio.dev241078.app226678;

/**
 * Swaps the message dialog for the track info dialog. Title and description always come from item.
 * A null result leaves artist, album and year empty.
 */
final class Shoutcastradio_1599840861_2dea3dff3f$ShowTrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1599840861_2dea3dff3f owner;
    final AudioItem item;
    Shoutcastradio_1599840861_2dea3dff3f$ShowTrackInfoCallback(Shoutcastradio_1599840861_2dea3dff3f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // remove the dialog with messaging.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // now show the other dialog
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are filled and the scroll offset reset before the dialog is shown.
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog is created while already marked as showing.
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
