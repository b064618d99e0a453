/*
 * Holds the owner and the AudioItem the stream lookup was started for; onResult passes the
 * TrackInfo2, unchanged, with that item to owner.showTrackInfo. onError never opens a dialog or
 * toast, and any code other than ERROR_PARSE or ERROR_FETCH leaves lastBadHtml as it was.
 */
package com.mivorio.dev241078.app226678;

/**
 * Stream info listener. For ERROR_PARSE and ERROR_FETCH it keeps the address of the bad status page
 * on the owner; track info is passed to showTrackInfo.
 */
final class Shoutcastradio_1599840861_2dea3dff3f$ShowTrackInfoResultListener
        implements StreamInfoTask.ResultListener {
    final Shoutcastradio_1599840861_2dea3dff3f owner;
    final AudioItem item;
    Shoutcastradio_1599840861_2dea3dff3f$ShowTrackInfoResultListener(Shoutcastradio_1599840861_2dea3dff3f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        if ((errorCode == StreamInfoTask.ERROR_PARSE)
                || (errorCode == StreamInfoTask.ERROR_FETCH)) {
            owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }
}
