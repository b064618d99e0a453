/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem with only its title and
 * description. The owner and item are fixed by the constructor at the end of the class.
 */
package com.mivorio.dev241078.app226678;

final class Radio13954$ShowTrackInfoRunnable
                implements Runnable {
            final Radio13954 owner;
            final AudioItem item;

            /**
             * Fills the same fields as the null-info path of onTrackInfo. Here trackInfoItem is
             * cleared before the fields are set rather than after trackInfoScrollY is reset.
             */
            @Override
            public final void run() {
                owner.removeDialog(3);
                owner.trackInfoTask = null;
                owner.trackInfoItem = null;
                owner.trackInfoTitle = item.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;
                // Reset to 0 so no scroll offset from an earlier track carries over.
                owner.trackInfoScrollY = 0;
                // Raised before showDialog so it is already true when dialog 2 opens.
                owner.showingTrackInfo = true;
                owner.showDialog(2);
            }

            Radio13954$ShowTrackInfoRunnable(Radio13954 owner, AudioItem item) {
                this.owner = owner;
                this.item = item;
            }
        }
