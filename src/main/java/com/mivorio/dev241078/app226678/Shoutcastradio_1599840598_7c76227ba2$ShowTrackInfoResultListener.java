/*
 * Bound to one AudioItem at construction, so the owner can tell which item a TrackInfo2 belongs
 * to. onResult forwards both unchanged to showTrackInfo, with no null check. onError writes only
 * lastBadHtml and leaves dialogs and other owner state alone.
 */
package com.mivorio.dev241078.app226678;

/**
 * Listens for stream info for one item and passes successful results to the owning activity.
 */
final class Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoResultListener
  implements StreamInfoTask.ResultListener
{
  final Shoutcastradio_1599840598_7c76227ba2 owner;
  final AudioItem item;
  
  Shoutcastradio_1599840598_7c76227ba2$ShowTrackInfoResultListener(Shoutcastradio_1599840598_7c76227ba2 owner, AudioItem item)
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
    // Only ERROR_PARSE and ERROR_FETCH store the url; any other code leaves lastBadHtml unchanged.
    if ((errorCode == StreamInfoTask.ERROR_PARSE) || (errorCode == StreamInfoTask.ERROR_FETCH)) {
      this.owner.lastBadHtml = url;
    }
  }
}
