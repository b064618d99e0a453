/*
 * Callback holding the owner and one AudioItem, run with the result of a track-info lookup for
 * that item. It drops the owner's trackInfoTask right after removing dialog 3, then writes every
 * track-info field and resets trackInfoScrollY to 0. It sets showingTrackInfo and clears
 * pendingTrackItem, and only then calls showDialog(2), so dialog 2 opens with this item's values.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoCallback
  implements TrackInfoCallback
{
  final Shoutcastradio_1599840598_7c76227ba2 owner;
  final AudioItem item;
  
  Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoCallback(Shoutcastradio_1599840598_7c76227ba2 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * Title and description always come from the item. Artist, album and year come from the lookup,
   * or are blanked when it returns null. Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Cleared on every path through this callback.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Reset to 0 for each item shown.
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrackItem = null;
    this.owner.showDialog(2);
  }
}
