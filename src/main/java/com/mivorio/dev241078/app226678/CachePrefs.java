/*
 * Holds the two cache switches as static fields that code in this package can set and that the
 * getters read.
 */
package com.mivorio.dev241078.app226678;

/**
 * The cache settings: tracks may be cached, and queued downloads wait for the user.
 */
public final class CachePrefs {
    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = false;

    private CachePrefs() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
