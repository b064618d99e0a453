/*
 * Once track info arrives, this callback copies the item's title and description, plus the info's
 * artist, album and year, into the owner's display fields, then replaces dialog 3 with dialog 2.
 * It clears trackInfoTask and pendingTrackItem, so the owner no longer holds the finished request
 * or its item.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840198_97616381ed$ShowTrackInfoCallback
  implements TrackInfoCallback
{
  final Shoutcastradio_1599840198_97616381ed owner;
  final AudioItem item;
  
  Shoutcastradio_1599840198_97616381ed$ShowTrackInfoCallback(Shoutcastradio_1599840198_97616381ed owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Every field is filled before showDialog(2), which shows them. Null track info leaves artist,
    // album and year blank.
    this.owner.removeDialog(3);
    // Cleared before the dialog opens, so no finished task stays referenced.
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
    // Always blank on this path, whatever the track info holds.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrackItem = null;
    this.owner.showDialog(2);
  }
}
