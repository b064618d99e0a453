package com.mivorio.dev241078.app226678;

final class Radio13939$ShowTrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Radio13939 radio;
  final AudioItem item;

  Radio13939$ShowTrackInfoResultListener(Radio13939 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 info)
  {
    this.radio.showStreamInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int result)
  {
    // Only result codes -3 and -1 keep the HTML. Other errors leave lastBadHtml as it was.
    if ((result == -3) || (result == -1))
      this.radio.lastBadHtml = html;
  }
}
