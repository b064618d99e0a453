package com.mivorio.dev241078.app226678;

final class TrackInfoHandler implements TrackInfoCallback {
    final Shoutcastradio_1599840280_fc8418206a owner;
    
    final AudioItem item;

    TrackInfoHandler(Shoutcastradio_1599840280_fc8418206a shoutcastradio_1599840280_fc8418206a,
			AudioItem item) {
        owner = shoutcastradio_1599840280_fc8418206a;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        owner.hideTrackProgress();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so values from
        // an earlier track do not remain.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }else{
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildTrackInfoMessage();
        owner.showingTrackInfo = true;
        owner.setShareInfo();
        owner.showDialog(2);
    }
}
