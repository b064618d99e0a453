package com.mivorio.dev241078.app226678;

/**
 * Listens for stream info for one item and passes successful results to the owning activity.
 */
final class Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Shoutcastradio_1599840598_7c76227ba2 this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoResultListener(Shoutcastradio_1599840598_7c76227ba2 paramShoutcastradio_1599840598_7c76227ba2, AudioItem paramAudioItem)
  {
    this.this$0 = paramShoutcastradio_1599840598_7c76227ba2;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackInfo2 paramStreamTrackInfo)
  {
    this.this$0.showTrackInfo(this.val$item, paramStreamTrackInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message; any other code leaves lastBadHtml unchanged.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
