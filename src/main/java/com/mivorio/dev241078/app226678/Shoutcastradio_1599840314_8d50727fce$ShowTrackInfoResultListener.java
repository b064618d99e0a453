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
      this.activity.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Only these two error codes keep the response on the activity; any other code is ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadHtml = response;
      }

   }
}
