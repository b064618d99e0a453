/*
 * Callback bound to one owner and AudioItem. It copies an optional TrackInfo plus the item's title
 * and description into the owner's fields, then shows dialog 2. The item must be non-null, because
 * it is read without a check.
 */
package com.mivorio.dev241078.app226678;

    final class Radio260234$ShowTrackInfoCallback implements TrackInfoCallback {
      final Radio260234 owner;
      final AudioItem item;
      
      Radio260234$ShowTrackInfoCallback(Radio260234 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
      }
      
      @Override
      public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before the fields are filled in.
        owner.removeDialog(3);
        
        // The task is released before any field is written, so the finished lookup is no longer
        // referenced.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year, while the title and description still
        // come from the item.
        if (result != null) {
          // A non-null result is copied as it is, so nulls inside it pass through.
          owner.trackInfoArtist = result.artist;
          owner.trackInfoAlbum = result.album;
          owner.trackInfoYear = result.year;
        } else {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
        }
        // Emptied whether or not a result arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;


        // The scroll is reset so dialog 2 opens at its top for this item.
        owner.trackInfoScrollY = 0;

        // The flag is set before showDialog(2) is called.
        owner.showingTrackInfo = true;

        
        // Cleared only after every field and the flag are set, just before dialog 2 is requested.
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
      }
    }
