package com.mivorio.dev241078.app226678;

/**
 * Result listener for one item's track lookup. A result is handed to the activity together with
 * the item.
 */
final class Shoutcastradio_1599840698_eda73154b0$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
  final Shoutcastradio_1599840698_eda73154b0 activity;

  final AudioItem item;

  Shoutcastradio_1599840698_eda73154b0$ShowTrackInfoResultListener(Shoutcastradio_1599840698_eda73154b0 mainActivity, AudioItem anAudioItem) {
    activity = mainActivity;
    item = anAudioItem;
  }

  @Override
  public final void onResult(TrackInfo2 trackresult) {
    activity.showTrackInfo(item, trackresult);
  }

  @Override
  public final void onError(String s, int i) {
    // Only codes -3 and -1 keep the returned text in lastBadHtml. Other errors are dropped.
    if (i == -3 || i == -1)
      activity.lastBadHtml = s;
  }
}
