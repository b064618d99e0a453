/*
 * Takes the tags fetched for one playlist item and shows them in dialog 2 of the Radio83702
 * activity. It closes dialog 3 and writes the activity's trackInfo fields from the tags and the
 * item, then calls showDialog(2) last, after every field is set.
 */
package com.mivorio.dev241078.app226678;

final class Radio83702$ShowTrackInfoCallback
    implements TrackInfoCallback
{

    /**
     * The activity whose dialogs and track-info fields this callback changes.
     */
    final Radio83702 outerInstance;
    final AudioItem item;

    Radio83702$ShowTrackInfoCallback(Radio83702 outerInstance, AudioItem item)
    {
        this.outerInstance = outerInstance;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The fetch task is cleared and the track info refilled before dialog 2 is shown, so no
        // values from a previous track remain. A null trackinfo leaves artist, album and year
        // empty.
        outerInstance.removeDialog(3);
        outerInstance.trackInfoTask = null;
        outerInstance.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outerInstance.trackInfoArtist = trackinfo.artist;
            outerInstance.trackInfoAlbum = trackinfo.album;
            outerInstance.trackInfoYear = trackinfo.year;
        } else
        {
            outerInstance.trackInfoArtist = "";
            outerInstance.trackInfoAlbum = "";
            outerInstance.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path, whatever the tags hold.
        outerInstance.trackInfoShoutcast = "";
        outerInstance.trackInfoDescription = item.description;
        // The scroll offset starts at zero for each newly shown item.
        outerInstance.trackInfoScrollY = 0;
        outerInstance.showingTrackInfo = true;
        outerInstance.pendingTrackItem = null;
        outerInstance.showDialog(2);
    }
}
