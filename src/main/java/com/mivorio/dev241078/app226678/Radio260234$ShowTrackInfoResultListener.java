/*
 * Connects a StreamInfoTask lookup for one item to a Radio260234 owner. A result goes to
 * owner.showTrackInfo together with the item, and a parse or fetch error stores the url in
 * owner.lastBadHtml.
 */
package com.mivorio.dev241078.app226678;

    final class Radio260234$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
      final Radio260234 owner;
      final AudioItem item;
      
      Radio260234$ShowTrackInfoResultListener(Radio260234 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
      }
      
      @Override
      public final void onResult(TrackInfo2 info) {
        // The item captured at construction is passed along, so the result is always shown for the
        // item that started the lookup.
        owner.showTrackInfo(item, info);
      }
      
      @Override
      public final void onError(String url, int errorCode) {
        // Only codes ERROR_PARSE and ERROR_FETCH keep the returned url; other error codes are
        // ignored.
        if ((errorCode == StreamInfoTask.ERROR_PARSE) || (errorCode == StreamInfoTask.ERROR_FETCH)) {
          owner.lastBadHtml = url;
        }
      }
    }
