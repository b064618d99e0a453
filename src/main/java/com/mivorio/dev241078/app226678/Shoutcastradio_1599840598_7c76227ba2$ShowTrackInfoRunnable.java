package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoRunnable
  implements Runnable
{
  final Shoutcastradio_1599840598_7c76227ba2 this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoRunnable(Shoutcastradio_1599840598_7c76227ba2 paramShoutcastradio_1599840598_7c76227ba2, AudioItem paramAudioItem)
  {
    this.this$0 = paramShoutcastradio_1599840598_7c76227ba2;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
