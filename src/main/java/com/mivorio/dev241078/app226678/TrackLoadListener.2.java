package com.mivorio.dev241078.app226678;

/**
 * Passes loaded track info for one item to the radio screen.
 */
final class TrackLoadListener implements TrackLoader.ResultListener {
    final Radio13955 radio;
    private final AudioItem item;

    TrackLoadListener(final Radio13955 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;   
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 info) {
        radio.onInfoLoaded(item, info);
    }
    
    @Override
    public final void onResult(final String html, final int responseCode) {
        // Only codes -3 and -1 keep the HTML. Other codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
