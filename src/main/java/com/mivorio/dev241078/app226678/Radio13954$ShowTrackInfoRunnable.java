package com.mivorio.dev241078.app226678;

final class Radio13954$ShowTrackInfoRunnable
                implements Runnable {
            final Radio13954 this$0;
            final AudioItem val$a;

            /**
             * Fills the same fields as the null-info path of onTrackInfo. Here trackInfoItem is
             * cleared before the fields are set rather than after trackInfoScrollY is reset.
             */
            @Override
            public final void run() {
                this$0.removeDialog(3);
                this$0.trackInfoTask = null;
                this$0.trackInfoItem = null;
                this$0.trackInfoTitle = val$a.title;
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$a.description;
                this$0.trackInfoScrollY = 0;
                this$0.showingTrackInfo = true;
                this$0.showDialog(2);
            }

            Radio13954$ShowTrackInfoRunnable(Radio13954 radio13954, AudioItem audioitem) {
                this$0 = radio13954;
                val$a = audioitem;
            }
        }
