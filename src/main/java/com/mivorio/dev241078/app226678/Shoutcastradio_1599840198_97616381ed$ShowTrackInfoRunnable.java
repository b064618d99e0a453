/*
 * Runnable that writes one AudioItem's title and description into the owner's track-info fields,
 * leaves the other text fields blank, and then replaces dialog 3 with dialog 2. It keeps no state
 * of its own beyond the owner and item it was built with.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840198_97616381ed$ShowTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1599840198_97616381ed owner;
  final AudioItem item;
  
  Shoutcastradio_1599840198_97616381ed$ShowTrackInfoRunnable(Shoutcastradio_1599840198_97616381ed owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Uses the same fields as the track-info callback, but with no TrackInfo: only title and
    // description come from the item, and the rest are blank.
    this.owner.removeDialog(3);
    // Both trackInfoTask and pendingTrackItem are set to null, so neither still refers to this
    // request when dialog 2 opens.
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Reset to 0 on every run, so no earlier scroll value carries over to this item.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
