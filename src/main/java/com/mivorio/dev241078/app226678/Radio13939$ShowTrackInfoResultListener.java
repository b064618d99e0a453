/*
 * Listener that routes a StreamInfoTask outcome for one AudioItem to the radio. Results go to
 * showStreamInfo with the item, and errors may record the url.
 */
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
    // The stored item is passed with the result, so the radio gets both.
    this.radio.showStreamInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only result codes ERROR_PARSE and ERROR_FETCH keep the HTML. Other errors leave lastBadHtml
    // as it was.
    if ((errorCode == StreamInfoTask.ERROR_PARSE) || (errorCode == StreamInfoTask.ERROR_FETCH))
      this.radio.lastBadHtml = url;
  }
}
