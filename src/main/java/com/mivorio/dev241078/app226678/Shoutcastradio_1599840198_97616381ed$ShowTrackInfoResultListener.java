package com.mivorio.dev241078.app226678;

/**
 * Keeps the item so the result can be passed back to the outer class together with it.
 */
final class Shoutcastradio_1599840198_97616381ed$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener
{
  final Shoutcastradio_1599840198_97616381ed this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1599840198_97616381ed$ShowTrackInfoResultListener(Shoutcastradio_1599840198_97616381ed paramShoutcastradio_1599840198_97616381ed, AudioItem paramAudioItem)
  {
    this.this$0 = paramShoutcastradio_1599840198_97616381ed;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the error text in lastBadHtml. Every other code is dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
