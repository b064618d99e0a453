/*
 * Opens dialog 2 for one item without a lookup result. Artist, album, year and the Shoutcast text
 * are set to empty strings, and the scroll position goes back to 0.
 */
package com.mivorio.dev241078.app226678;

final class Radio13964$ShowTrackInfoRunnable
  implements Runnable
{
  final Radio13964 radio;
  final AudioItem item;

  Radio13964$ShowTrackInfoRunnable(Radio13964 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same steps as when info arrives, but with nothing looked up: only the title and description
    // are filled in.
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    // The pending item is cleared together with infoTask, before any display field is written.
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    // The flag is set before showDialog(2), so it is already true when dialog 2 is requested.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
