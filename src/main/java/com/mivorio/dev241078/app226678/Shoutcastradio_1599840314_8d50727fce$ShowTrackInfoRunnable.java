/*
 * Runnable that shows one AudioItem without a lookup result: it ends the pending request on the
 * activity, writes the item's fields and opens dialog 2. It sets the same activity fields as the
 * track-info callback does when TrackInfo is null, but it clears pendingTrackInfoItem before the
 * fields rather than after them.
 */
package com.mivorio.dev241078.app226678;

/**
 * Shows dialog 2 with only the item's own title and description, clearing artist, album, year and
 * shoutcast.
 */
final class Shoutcastradio_1599840314_8d50727fce$ShowTrackInfoRunnable implements Runnable {
   final Shoutcastradio_1599840314_8d50727fce activity;
   final AudioItem item;

   Shoutcastradio_1599840314_8d50727fce$ShowTrackInfoRunnable(Shoutcastradio_1599840314_8d50727fce activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before dialog 2 is shown.
      this.activity.removeDialog(3);
      this.activity.infoTask = null;
      this.activity.pendingTrackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
