package com.mivorio.dev241078.app226678;

/**
 * Shows the track info dialog with no lookup result: title and description come from item and all
 * other fields are empty.
 */
final class Shoutcastradio_1599840861_2dea3dff3f$17 implements Runnable {
    final Shoutcastradio_1599840861_2dea3dff3f owner;
    final AudioItem item;
    Shoutcastradio_1599840861_2dea3dff3f$17(Shoutcastradio_1599840861_2dea3dff3f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // remove the dialog with messaging.
        owner.removeDialog(3);
        Shoutcastradio_1599840861_2dea3dff3f.resetTrackInfoState(owner);
        // Here the dialog is prepared before the fields are filled, the reverse of the callback
        // order.
        Shoutcastradio_1599840861_2dea3dff3f.prepareTrackInfoDialog(owner);
        // now show the other dialog
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Shoutcastradio_1599840861_2dea3dff3f.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
