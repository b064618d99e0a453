/*
 * Callback for a tag lookup (TrackInfo) of one item on behalf of the outer activity. onTrackInfo
 * closes progress dialog 3 and clears outer.trackInfoTask and outer.pendingTrackItem. It then
 * copies the title and description from the item and artist, album and year from the result, and
 * opens dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599839995_1b51730ed3$ShowTrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1599839995_1b51730ed3 outer;
    final AudioItem item;
    
    Shoutcastradio_1599839995_1b51730ed3$ShowTrackInfoCallback(
            Shoutcastradio_1599839995_1b51730ed3 outer,
            AudioItem item
    ) {
        this.outer = outer;
        this.item = item;
        
    }
    /**
     * Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set only after every dialog
     * field has been filled.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
            
        } else {
            
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            
        }
        // A tag lookup never supplies the shoutcast section, so it is blanked and no text from an
        // earlier item shows there.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Each newly filled dialog starts scrolled to the top rather than at an earlier item's
        // offset.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
