/*
 * Runnable that swaps dialog 3 for dialog 2 and shows only the item's title and description. It
 * drops the owner's trackInfoTask and pendingTrackItem, blanks artist, album, year and shoutcast,
 * and resets the scroll offset, all before showDialog(2) opens the dialog.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1599840598_7c76227ba2 owner;
  final AudioItem item;
  
  Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoRunnable(Shoutcastradio_1599840598_7c76227ba2 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
