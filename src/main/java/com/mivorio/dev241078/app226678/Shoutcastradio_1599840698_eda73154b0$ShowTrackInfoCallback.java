/*
 * Holds the activity and the AudioItem a lookup was started for; onTrackInfo takes the lookup's
 * TrackInfo, possibly null, and turns it into dialog 2. It also drops the activity's pendingTask
 * and pendingItem, so after it runs the activity holds neither.
 */
package com.mivorio.dev241078.app226678;

/**
 * Fills every trackInfo field for one item, then shows dialog 2. Title and description always come
 * from the item.
 */
final class Shoutcastradio_1599840698_eda73154b0$ShowTrackInfoCallback implements TrackInfoCallback {
  final Shoutcastradio_1599840698_eda73154b0 activity;

  final AudioItem item;

  Shoutcastradio_1599840698_eda73154b0$ShowTrackInfoCallback(Shoutcastradio_1599840698_eda73154b0 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.trackInfoTitle = item.title;
    // A null result still shows the dialog, with empty strings rather than nulls for artist, album
    // and year.
    if (trackinfo != null) {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    // Shown last, after every field is set, so it reads complete values.
    activity.showDialog(2);
  }
}
