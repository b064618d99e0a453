package com.mivorio.dev241078.app226678;

final class Radio83702$17
    implements Runnable
{

    final Radio83702 outerInstance;
    final AudioItem item;

    Radio83702$17(Radio83702 radio83702, AudioItem audioitem)
    {
        outerInstance = radio83702;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Unlike the callback path, only the title and description come from the item. Here the
        // dialog is prepared before the fields are filled.
        outerInstance.removeDialog(3);
        Radio83702.resetTrackInfo(outerInstance);
        Radio83702.prepareTrackInfoDialog(outerInstance);
        outerInstance.trackInfoTitle = item.title;
        outerInstance.trackInfoArtist = "";
        outerInstance.trackInfoAlbum = "";
        outerInstance.trackInfoYear = "";
        outerInstance.trackInfoShoutcast = "";
        outerInstance.trackInfoDescription = item.description;
        Radio83702.updateTrackInfoViews(outerInstance);
        outerInstance.showingTrackInfo = true;
        outerInstance.showDialog(2);
    }
}
