/*
 * A mutable record of one cached track, keyed by its download uri, with a CacheState, a
 * completeness flag, a stored path, a progress count and a last-used time; its only logic creates
 * an empty entry.
 */
package com.mivorio.dev241078.app226678;

/**
 * One entry of an AudioCacheMap: the uri a track is downloaded from, where its local copy lives
 * and how far it has got.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, READY, CANCELLED, ERROR
	}

	/**
	 * The key of the entry: the uri the track is downloaded from. The cache service's getFilePath
	 * turns it into the local path.
	 */
	public String fileName;
	/**
	 * Every new entry, empty() included, starts in NONE.
	 */
	public CacheState state = CacheState.NONE;
	/**
	 * True once the local file holds the whole track.
	 */
	public boolean complete;
	String storedPath = "";
	int progress;
	/**
	 * When the entry was added or last changed state; the least recently used entry is the first
	 * to be evicted, and the later of two entries for one key wins a merge.
	 */
	long lastUsed;

	CacheItem(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * A fresh entry with no key, state NONE and no file, for callers that ask about a uri the
	 * cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
