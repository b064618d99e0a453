/*
 * Listener bound to one AudioItem. A TrackInfo2 result goes straight to the activity's
 * showTrackInfo together with that item. A parse or fetch failure leaves the failing url in the
 * activity's lastBadHtml, and onError shows nothing itself.
 */
package com.mivorio.dev241078.app226678;

/**
 * Passes stream info results on to the activity.
 */
final class Shoutcastradio_1599840314_8d50727fce$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
   final Shoutcastradio_1599840314_8d50727fce activity;
   final AudioItem item;

   Shoutcastradio_1599840314_8d50727fce$ShowTrackInfoResultListener(Shoutcastradio_1599840314_8d50727fce activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 trackInfo) {
      // There is no null check here; trackInfo is passed on exactly as received.
      this.activity.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only ERROR_PARSE and ERROR_FETCH keep the url on the activity; any other code is ignored.
      if(errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
         this.activity.lastBadHtml = url;
      }

   }
}
