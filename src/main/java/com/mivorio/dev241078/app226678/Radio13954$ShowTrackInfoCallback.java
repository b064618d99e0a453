package com.mivorio.dev241078.app226678;

final class Radio13954$ShowTrackInfoCallback implements TrackInfoCallback {
            final Radio13954 this$0;
            final AudioItem val$a;

            /**
             * Closes dialog 3 before showing dialog 2. A null trackinfo blanks artist, album and
             * year so values from an earlier track are not shown.
             */
            @Override
            public final void onTrackInfo(TrackInfo trackinfo) {
                this$0.removeDialog(3);
                this$0.trackInfoTask = null;
                this$0.trackInfoTitle = val$a.title;
                if (trackinfo != null) {
                    this$0.trackInfoArtist = trackinfo.artist;
                    this$0.trackInfoAlbum = trackinfo.album;
                    this$0.trackInfoYear = trackinfo.year;
                } else {
                    this$0.trackInfoArtist = "";
                    this$0.trackInfoAlbum = "";
                    this$0.trackInfoYear = "";
                }
                // Always cleared, whether or not info was found.
                this$0.trackInfoShoutcast = "";
                this$0.trackInfoDescription = val$a.description;
                this$0.trackInfoScrollY = 0;
                this$0.showingTrackInfo = true;
                this$0.trackInfoItem = null;
                this$0.showDialog(2);
            }

            Radio13954$ShowTrackInfoCallback(Radio13954 radio13954, AudioItem audioitem) {
                this$0 = radio13954;
                val$a = audioitem;
            }
        }
