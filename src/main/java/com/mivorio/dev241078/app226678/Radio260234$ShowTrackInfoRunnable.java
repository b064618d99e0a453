/*
 * Runnable that replaces a Radio260234 owner's dialog 3 with dialog 2 for one item. It forgets the
 * owner's pending lookup task and item, writes the owner's track info strings, and marks the info
 * as showing before the dialog opens.
 */
package com.mivorio.dev241078.app226678;

    final class Radio260234$ShowTrackInfoRunnable implements Runnable {
      final Radio260234 owner;
      final AudioItem item;
      
      Radio260234$ShowTrackInfoRunnable(Radio260234 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
      }
      
      @Override
      public final void run() {
        // This runnable fills the same fields as the track info callback, but without any lookup
        // result.
        owner.removeDialog(3);
        
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Only the title and description come from the item; every other field is blank.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Each time this runs, the info text opens scrolled to its top.
        owner.trackInfoScrollY = 0;
        
        // The flag is set before showDialog(2), so it is already true when the dialog is prepared.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
      }
    }
