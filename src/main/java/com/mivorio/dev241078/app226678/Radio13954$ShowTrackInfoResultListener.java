/*
 * Sends a StreamInfoTask outcome for one AudioItem to the owner. A TrackInfo2 result goes with the
 * item to showTrackInfo, and some errors store the url. The owner and item are fixed by the
 * constructor at the end of the class.
 */
package com.mivorio.dev241078.app226678;

final class Radio13954$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
        final Radio13954 owner;
        final AudioItem item;

        @Override
        public final void onResult(TrackInfo2 trackresult) {
            owner.showTrackInfo(item, trackresult);
        }

        /**
         * Only codes ERROR_PARSE and ERROR_FETCH record the url as lastBadHtml. Other failure codes
         * are ignored.
         */
        @Override
        public final void onError(String url, int errorCode) {
            if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_FETCH) {
                owner.lastBadHtml = url;            
            }
        }

        Radio13954$ShowTrackInfoResultListener(Radio13954 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
    }
