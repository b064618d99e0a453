/*
 * Callback for one AudioItem that writes the radio's track-info fields from an optional TrackInfo
 * and then swaps dialog 3 for dialog 2. Title and description never come from the TrackInfo.
 */
package com.mivorio.dev241078.app226678;

final class Radio13964$ShowTrackInfoCallback
  implements TrackInfoCallback
{
  final Radio13964 radio;
  final AudioItem item;

  Radio13964$ShowTrackInfoCallback(Radio13964 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens. The title and description always come from the
    // item.
    this.radio.removeDialog(3);
    // The task field is named infoTask here, and it is cleared as soon as the result arrives.
    this.radio.infoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      // A non-null trackInfo is copied as it is, so null values inside it stay null.
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no info, these are blanked, so values from an earlier track are not shown.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Emptied on both branches, since TrackInfo supplies no value for it.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    // Set before showDialog(2).
    this.radio.showingTrackInfo = true;
    // The pending item is cleared only after all fields and the flag are set.
    this.radio.trackInfoItem = null;
    this.radio.showDialog(2);
  }
}
