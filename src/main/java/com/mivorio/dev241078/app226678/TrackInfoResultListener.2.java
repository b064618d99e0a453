package com.mivorio.dev241078.app226678;

/**
 * Passes fetched track info to the owner for display.
 */
final class TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
    final Shoutcastradio_1599840979_a1498be7b0 owner;
    final AudioItem item;

    TrackInfoResultListener(Shoutcastradio_1599840979_a1498be7b0 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(FetchedTrackInfo fetchedTrackInfo) {
        Shoutcastradio_1599840979_a1498be7b0.showTrackInfo(this.owner, this.item, fetchedTrackInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned text; other codes are ignored.
        if (i == -3 || i == -1) {
            this.owner.lastBadHtml = str;
        }
    }
}
