/*
 * Errors never reach the activity's dialogs: onError only stores the url in lastBadHtml for parse
 * and fetch failures, and onResult is the only path that calls showTrackInfo.
 */
package com.mivorio.dev241078.app226678;

/**
 * Result listener for one item's track lookup. A result is handed to the activity together with
 * the item.
 */
final class Shoutcastradio_1599840698_eda73154b0$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
  final Shoutcastradio_1599840698_eda73154b0 activity;

  final AudioItem item;

  Shoutcastradio_1599840698_eda73154b0$ShowTrackInfoResultListener(Shoutcastradio_1599840698_eda73154b0 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 trackresult) {
    // The TrackInfo2 is passed on unchanged; this listener adds only the item it was built with.
    activity.showTrackInfo(item, trackresult);
  }

  @Override
  public final void onError(String url, int errorCode) {
    // Only ERROR_PARSE and ERROR_FETCH keep the url in lastBadHtml. Other errors are dropped.
    if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH)
      activity.lastBadHtml = url;
  }
}
