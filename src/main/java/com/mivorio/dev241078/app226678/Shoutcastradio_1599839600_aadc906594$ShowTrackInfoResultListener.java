/*
 * Receives the outcome of a StreamInfoTask lookup for one item on behalf of the owner activity. A
 * result goes with that item to owner.showTrackInfo. A parse or fetch failure stores the failing
 * url in owner.lastBadHtml.
 */
package com.mivorio.dev241078.app226678;

final class Shoutcastradio_1599839600_aadc906594$ShowTrackInfoResultListener implements StreamInfoTask.ResultListener {
  final Shoutcastradio_1599839600_aadc906594 owner;
  /**
   * Kept because onResult gets only the TrackInfo2, so this is how the result stays paired with
   * the item that was asked about.
   */
  final AudioItem item;

  Shoutcastradio_1599839600_aadc906594$ShowTrackInfoResultListener(Shoutcastradio_1599839600_aadc906594 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only ERROR_PARSE and ERROR_FETCH keep the url in owner.lastBadHtml; any other error code is
    // dropped silently.
    if ((errorCode == StreamInfoTask.ERROR_PARSE) || (errorCode == StreamInfoTask.ERROR_FETCH)) {
      owner.lastBadHtml = url;
    }
  }
  
  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    // Shows the result alongside the item that was originally requested.
    owner.showTrackInfo(item, trackInfo);
  }
}
