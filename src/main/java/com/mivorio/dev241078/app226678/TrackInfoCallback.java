/*
 * Single-method interface, so a lambda or a small class such as ShowTrackInfoCallback can
 * implement it.
 */
package com.mivorio.dev241078.app226678;

/**
 * Receives the tags AssetInfoTask or RemoteInfoTask read, on the main thread; null when no tags
 * could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
