/*
 * Receives a TrackInfo lookup result for one AudioItem and copies it into the activity's
 * track-info fields, along with the item's own title and description, before dialog 2 opens. The
 * activity's infoTask and pendingTrackInfoItem are both set to null here, so once the callback has
 * run the activity no longer holds the request that produced it.
 */
package com.mivorio.dev241078.app226678;

/**
 * Fills the activity's track-info fields for item, then shows dialog 2 in place of dialog 3.
 */
final class Shoutcastradio_1599840314_8d50727fce$ShowTrackInfoCallback implements TrackInfoCallback {
   final Shoutcastradio_1599840314_8d50727fce activity;
   final AudioItem item;

   Shoutcastradio_1599840314_8d50727fce$ShowTrackInfoCallback(Shoutcastradio_1599840314_8d50727fce activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.infoTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null result clears artist, album and year, so they never keep values from an earlier
      // item.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Blanked on both branches; no value from trackInfo is used for it.
      this.activity.trackInfoShoutcast = "";
      // Title and description always come from the item, not from the lookup result.
      this.activity.trackInfoDescription = this.item.description;
      // Starts at 0 for every item shown.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.pendingTrackInfoItem = null;
      // The fields above are set first, so the dialog reads this item's values.
      this.activity.showDialog(2);
   }
}
