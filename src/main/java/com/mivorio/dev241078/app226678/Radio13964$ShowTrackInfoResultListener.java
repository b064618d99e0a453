/*
 * Listener for one stream-info lookup, bound to one radio and one AudioItem. It forwards results
 * and records the url of parse or fetch failures.
 */
package com.mivorio.dev241078.app226678;

final class Radio13964$ShowTrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Radio13964 radio;
  final AudioItem item;

  Radio13964$ShowTrackInfoResultListener(Radio13964 radio, AudioItem item)
  {
    // The item is fixed here, so later results always refer to this item.
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo2)
  {
    // Passes the result on, together with the item this lookup was made for.
    this.radio.showTrackInfo(this.item, trackInfo2);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes ERROR_PARSE and ERROR_FETCH keep the text in lastBadHtml; other errors are
    // ignored.
    if ((errorCode == StreamInfoTask.ERROR_PARSE) || (errorCode == StreamInfoTask.ERROR_FETCH))
      this.radio.lastBadHtml = url;
  }
}
