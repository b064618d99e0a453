package com.mivorio.dev241078.app226678;

final class Radio13954$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
        final Radio13954 this$0;
        final AudioItem val$a;

        @Override
        public final void onResult(TrackInfo2 trackresult) {
            this$0.showTrackInfo(val$a, trackresult);
        }

        /**
         * Only codes -3 and -1 record the string as lastBadHtml. Other failure codes are ignored.
         */
        @Override
        public final void onError(String string, int i) {
            if (i == -3 || i == -1) {
                this$0.lastBadHtml = string;            
            }
        }

        Radio13954$ShowTrackInfoResultListener(Radio13954 radio13954, AudioItem audioitem) {
            this$0 = radio13954;
            val$a = audioitem;
        }
    }
