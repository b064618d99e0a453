package com.mivorio.dev241078.app226678;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio13980 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio13980 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) 
    {
        this.radio.removeDialog(3);
        Radio13980.clearTrackInfo(this.radio);
        
        this.radio.trackInfoTitle = this.item.title;
        // Fields were cleared above. With null info, artist, album and year stay empty, while
        // title and description always come from the item.
        if (info != null) 
        {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } 
        else 
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        
        // Views are refreshed before the dialog is prepared and shown.
        Radio13980.refreshTrackInfoViews(this.radio);
        
        this.radio.showingTrackInfo = true;
        Radio13980.prepareTrackInfoDialog(this.radio);
        this.radio.showDialog(2);
    }
}
