package com.mivorio.dev241078.app226678;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio13980 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio13980 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) 
    {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        
        this.radio.trackInfoTitle = this.item.title;
        // With null info, artist, album and year are set empty, while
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
        
        // The scroll offset is reset before the pending item is dropped and the dialog shown.
        this.radio.trackInfoScrollY = 0;
        
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
