package com.mivorio.dev241078.app226678;

final class Radio83702$16
    implements TrackInfoCallback
{

    final Radio83702 outerInstance;
    final AudioItem item;

    Radio83702$16(Radio83702 radio83702, AudioItem audioitem)
    {
        outerInstance = radio83702;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The track info is reset and then refilled before the views update and dialog 2 is shown,
        // so no values from a previous track remain. A null trackinfo leaves artist, album and
        // year empty.
        outerInstance.removeDialog(3);
        Radio83702.resetTrackInfo(outerInstance);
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
        outerInstance.trackInfoShoutcast = "";
        outerInstance.trackInfoDescription = item.description;
        Radio83702.updateTrackInfoViews(outerInstance);
        outerInstance.showingTrackInfo = true;
        Radio83702.prepareTrackInfoDialog(outerInstance);
        outerInstance.showDialog(2);
    }
}
