package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoCallback
  implements TrackInfoCallback
{
  final Shoutcastradio_1599840598_7c76227ba2 this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoCallback(Shoutcastradio_1599840598_7c76227ba2 paramShoutcastradio_1599840598_7c76227ba2, AudioItem paramAudioItem)
  {
    this.this$0 = paramShoutcastradio_1599840598_7c76227ba2;
    this.val$item = paramAudioItem;
  }
  
  /**
   * Title and description always come from the item. Artist, album and year come from the lookup,
   * or are blanked when it returns null. Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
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
    // Cleared on every path through this callback.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackItem = null;
    this.this$0.showDialog(2);
  }
}
