/*
 * Receives a StreamInfoTask outcome for one AudioItem and forwards a result, paired with that
 * item, to the owner's showTrackInfo. An error shows nothing and only records the url for two
 * codes.
 */
package com.mivorio.dev241078.app226678;

/**
 * Keeps the item so the result can be passed back to the outer class together with it.
 */
final class Shoutcastradio_1599840198_97616381ed$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener
{
  final Shoutcastradio_1599840198_97616381ed owner;
  final AudioItem item;
  
  Shoutcastradio_1599840198_97616381ed$ShowTrackInfoResultListener(Shoutcastradio_1599840198_97616381ed owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    this.owner.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only ERROR_PARSE and ERROR_FETCH keep the url in lastBadHtml. Every other code is dropped.
    if ((errorCode == StreamInfoTask.ERROR_PARSE) || (errorCode == StreamInfoTask.ERROR_FETCH)) {
      // Each later error with either code overwrites the url kept from before.
      this.owner.lastBadHtml = url;
    }
  }
}
