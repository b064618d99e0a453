/*
 * Single-method interface, so a lambda can implement it; it returns nothing.
 */
package com.mivorio.dev241078.app226678;

/**
 * Told whenever an entry of an AudioCacheMap changes state. file is the entry's key.
 */
public interface StatusListener {
	void onStatusChange(String file, CacheItem.CacheState status);
}
