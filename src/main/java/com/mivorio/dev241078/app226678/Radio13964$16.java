package com.mivorio.dev241078.app226678;

final class Radio13964$16
  implements TrackInfoCallback
{
  final Radio13964 radio;
  final AudioItem item;

  Radio13964$16(Radio13964 paramRadio13964, AudioItem paramAudioItem)
  {
    this.radio = paramRadio13964;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before dialog 2 opens. The title and description always come from the
    // item.
    this.radio.removeDialog(3);
    Radio13964.access$5200(this.radio);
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
    Radio13964.access$5000(this.radio);
    // Set before showDialog(2).
    this.radio.showingTrackInfo = true;
    Radio13964.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
