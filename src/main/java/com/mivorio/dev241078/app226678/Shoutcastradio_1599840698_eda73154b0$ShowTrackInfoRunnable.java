/*
 * Runnable that opens dialog 2 for one AudioItem without lookup data. It removes dialog 3 and
 * drops the activity's pendingTask and pendingItem before filling any field, so the dialog starts
 * with this item's text only.
 */
package com.mivorio.dev241078.app226678;

/**
 * Same display as the TrackInfoCallback path but with no lookup data. Artist, album, year and
 * Shoutcast fields are blank, and title and description come from the item.
 */
final class Shoutcastradio_1599840698_eda73154b0$ShowTrackInfoRunnable implements Runnable {
  final Shoutcastradio_1599840698_eda73154b0 activity;

  final AudioItem item;

  Shoutcastradio_1599840698_eda73154b0$ShowTrackInfoRunnable(Shoutcastradio_1599840698_eda73154b0 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Reset so the scroll position of a previous item does not carry over.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // Shown only after all fields are assigned.
    activity.showDialog(2);
  }
}
