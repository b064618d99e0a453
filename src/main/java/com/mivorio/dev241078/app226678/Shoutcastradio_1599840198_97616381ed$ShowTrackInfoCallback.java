package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840198_97616381ed$ShowTrackInfoCallback
  implements TrackInfoCallback
{
  final Shoutcastradio_1599840198_97616381ed this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1599840198_97616381ed$ShowTrackInfoCallback(Shoutcastradio_1599840198_97616381ed paramShoutcastradio_1599840198_97616381ed, AudioItem paramAudioItem)
  {
    this.this$0 = paramShoutcastradio_1599840198_97616381ed;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Every field is filled before showDialog(2), which shows them. Null track info leaves artist,
    // album and year blank.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always blank on this path, whatever the track info holds.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackItem = null;
    this.this$0.showDialog(2);
  }
}
