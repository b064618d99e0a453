/*
 * Callback that takes the TrackInfo for one AudioItem and copies it, with the item's title and
 * description, into the radio's trackInfo fields. It also clears infoTask and pendingItem and
 * shows dialog 2.
 */
package com.mivorio.dev241078.app226678;

final class Radio13939$ShowTrackInfoCallback
  implements TrackInfoCallback
{
  final Radio13939 radio;
  final AudioItem item;

  Radio13939$ShowTrackInfoCallback(Radio13939 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown with the resolved details.
    this.radio.removeDialog(3);
    // The lookup has reported, so the radio stops holding its task.
    this.radio.infoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    // With no info, the fields are emptied so values from a previous track are not shown.
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Blank on both branches; only artist, album and year come from the TrackInfo.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // All fields are assigned before the dialog is shown, so it shows this item's values.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    // Cleared last, after the flag is raised and just before the dialog opens.
    this.radio.pendingItem = null;
    this.radio.showDialog(2);
  }
}
