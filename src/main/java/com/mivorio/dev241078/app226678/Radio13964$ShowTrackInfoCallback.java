package com.mivorio.dev241078.app226678;

final class Radio13964$ShowTrackInfoCallback
  implements TrackInfoCallback
{
  final Radio13964 radio;
  final AudioItem item;

  Radio13964$ShowTrackInfoCallback(Radio13964 paramRadio13964, AudioItem paramAudioItem)
  {
    this.radio = paramRadio13964;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens. The title and description always come from the
    // item.
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // With no info, these are blanked, so values from an earlier track are not shown.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    // Set before showDialog(2).
    this.radio.showingTrackInfo = true;
    this.radio.trackInfoItem = null;
    this.radio.showDialog(2);
  }
}
