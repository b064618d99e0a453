package com.mivorio.dev241078.app226678;

final class Radio13964$ShowTrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Radio13964 radio;
  final AudioItem item;

  Radio13964$ShowTrackInfoResultListener(Radio13964 paramRadio13964, AudioItem paramAudioItem)
  {
    this.radio = paramRadio13964;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo2 paramTrackInfo2)
  {
    // Passes the result on, together with the item this lookup was made for.
    this.radio.showTrackInfo(this.item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
