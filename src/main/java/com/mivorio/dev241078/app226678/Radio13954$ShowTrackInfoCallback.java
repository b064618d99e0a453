/*
 * Completes a track info lookup for one AudioItem. It clears the owner's trackInfoTask and
 * trackInfoItem, fills the owner's trackInfo fields from the item and the TrackInfo, and shows
 * dialog 2. Both fields are final and are set only by the constructor at the end of the class.
 */
package com.mivorio.dev241078.app226678;

final class Radio13954$ShowTrackInfoCallback implements TrackInfoCallback {
            final Radio13954 owner;
            final AudioItem item;

            /**
             * Closes dialog 3 before showing dialog 2. A null trackinfo blanks artist, album and
             * year so values from an earlier track are not shown.
             */
            @Override
            public final void onTrackInfo(TrackInfo trackinfo) {
                owner.removeDialog(3);
                // Dropped first, since the lookup has reported.
                owner.trackInfoTask = null;
                owner.trackInfoTitle = item.title;
                if (trackinfo != null) {
                    owner.trackInfoArtist = trackinfo.artist;
                    owner.trackInfoAlbum = trackinfo.album;
                    owner.trackInfoYear = trackinfo.year;
                } else {
                    owner.trackInfoArtist = "";
                    owner.trackInfoAlbum = "";
                    owner.trackInfoYear = "";
                }
                // Always cleared, whether or not info was found.
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                // Reset to 0 so no scroll offset from an earlier track carries over.
                owner.trackInfoScrollY = 0;
                // Raised before showDialog so it is already true when dialog 2 opens.
                owner.showingTrackInfo = true;
                owner.trackInfoItem = null;
                owner.showDialog(2);
            }

            Radio13954$ShowTrackInfoCallback(Radio13954 owner, AudioItem item) {
                this.owner = owner;
                this.item = item;
            }
        }
