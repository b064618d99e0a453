/*
 * Callback for a tag lookup of one item. The outer activity creates it in onPrepareDialog for
 * items that are not live streams and hands it to AssetInfoTask or RemoteInfoTask. onTrackInfo
 * closes progress dialog 3 and clears outer.infoTask and outer.pendingTrackInfoItem. It copies
 * title and description from the item and artist, album and year from the result, then shows
 * dialog 2 for onPrepareDialog to fill.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840119_0a5ea5650f$ShowTrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1599840119_0a5ea5650f outer;
    final AudioItem item;
    
    Shoutcastradio_1599840119_0a5ea5650f$ShowTrackInfoCallback(
            Shoutcastradio_1599840119_0a5ea5650f outer,
            AudioItem item
    ) {
        this.outer = outer;
        this.item = item;
        
    }
    /**
     * Dialog 3 is removed before dialog 2 is shown. trackInfoReady is set only after every dialog
     * field has been filled.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.dialogTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            
            outer.dialogArtist = trackInfo.artist;
            outer.dialogAlbum = trackInfo.album;
            outer.dialogYear = trackInfo.year;
            
        } else {
            
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogYear = "";
            
        }
        // dialogComment carries the stream status text that only showTrackInfo builds; a tag
        // lookup leaves it empty so showSection hides that section.
        outer.dialogComment = "";
        outer.dialogDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoReady = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
