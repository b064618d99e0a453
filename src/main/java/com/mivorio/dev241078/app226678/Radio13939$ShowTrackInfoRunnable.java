/*
 * Runnable that replaces dialog 3 with dialog 2 for one AudioItem when no details were looked up.
 * It clears infoTask and pendingItem on the way.
 */
package com.mivorio.dev241078.app226678;

final class Radio13939$ShowTrackInfoRunnable
  implements Runnable
{
  final Radio13939 radio;
  final AudioItem item;

  Radio13939$ShowTrackInfoRunnable(Radio13939 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's own title and description, with every looked-up field
    // emptied.
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    // Cleared here before the fields are assigned, unlike in the info callback.
    this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // The scroll offset is reset and the flag raised before showDialog, as in the info callback.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
