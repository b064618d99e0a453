package com.mivorio.dev241078.app226678;

/**
 * The cache service as the screens hold it while bound.
 */
public interface CacheConnection {
}
