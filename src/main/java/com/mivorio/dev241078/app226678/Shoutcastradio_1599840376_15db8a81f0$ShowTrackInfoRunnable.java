package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840376_15db8a81f0$ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599840376_15db8a81f0 owner;
    final AudioItem item;

    Shoutcastradio_1599840376_15db8a81f0$ShowTrackInfoRunnable(final Shoutcastradio_1599840376_15db8a81f0 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Shoutcastradio_1599840376_15db8a81f0.resetTrackInfoState(owner);
        Shoutcastradio_1599840376_15db8a81f0.updateTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Shoutcastradio_1599840376_15db8a81f0.saveTrackInfoState(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
