package com.mivorio.dev241078.app226678;

    final class Radio260234$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
      final Radio260234 owner;
      final AudioItem val$item;
      
      Radio260234$ShowTrackInfoResultListener(Radio260234 radio, AudioItem item) {
        owner = radio;
        val$item = item;
      }
      
      @Override
      public final void onResult(TrackInfo2 info) {
        owner.showTrackInfo(val$item, info);
      }
      
      @Override
      public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html; other error codes are ignored.
        if ((code == -3) || (code == -1)) {
          owner.lastBadHtml = html;
        }
      }
    }
