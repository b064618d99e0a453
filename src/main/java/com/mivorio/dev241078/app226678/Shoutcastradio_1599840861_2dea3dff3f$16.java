package com.mivorio.dev241078.app226678;

/**
 * Swaps the message dialog for the track info dialog. Title and description always come from item.
 * A null result leaves artist, album and year empty.
 */
final class Shoutcastradio_1599840861_2dea3dff3f$16 implements TrackInfoCallback {
    final Shoutcastradio_1599840861_2dea3dff3f owner;
    final AudioItem item;
    Shoutcastradio_1599840861_2dea3dff3f$16(Shoutcastradio_1599840861_2dea3dff3f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // remove the dialog with messaging.
        owner.removeDialog(3);
        Shoutcastradio_1599840861_2dea3dff3f.resetTrackInfoState(owner);
        // now show the other dialog
        owner.trackTitle = item.title;
        if (result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The fields are filled and the views updated before the dialog is prepared and shown.
        Shoutcastradio_1599840861_2dea3dff3f.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Shoutcastradio_1599840861_2dea3dff3f.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
