/*
 * Keeps a LinkedHashMap from track uri to CacheItem with a size limit for each cache file, and
 * persists it as JSON through save and load. Every setter goes through obtain, which adds the
 * entry on first use, and then through trim, which evicts idle entries beyond maxSize while
 * sparing the one just touched. setState also stamps lastUsed from a process-wide counter and
 * tells statusListener. merge folds a second map in entry by entry. The getters answer with NONE,
 * an empty item or "" for unknown keys.
 */
package com.mivorio.dev241078.app226678;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The cached tracks of one cache file, keyed by the uri each track is downloaded from.
 *
 * Size rule: the map holds at most maxSize entries. When a new entry pushes it over, the least
 * recently used entries (by the time they were added or last changed state) are evicted, and an
 * evicted entry's local file is deleted and reported to deleteListener. Entries that are queued,
 * downloading, playing, streaming or paused are never evicted, nor is the entry being changed,
 * so the map can stay over its size until one of them goes idle.
 *
 * The methods are synchronized: the service changes a map on the main thread while the saver and
 * updater read and write it on their worker threads.
 */
public class AudioCacheMap {
	public interface CacheDeleteCallback {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * Stands for "no map"; the service replaces it with a real one.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The folder downloads go to, shared by every map; AudioCacheService sets it when it starts.
	 */
	static String directory = "";

	/**
	 * Holds the last stamp returned; it is shared by all maps, so stamps from different maps can
	 * be compared.
	 */
	private static long lastStamp;

	CacheDeleteCallback deleteListener;
	StatusListener statusListener;
	private final int maxSize;
	/**
	 * Insertion order only decides the order save writes in; eviction picks by lastUsed, not by
	 * position.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int maxSize, CacheDeleteCallback deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * The current time in milliseconds, but always later than the last stamp handed out, so two
	 * changes in one millisecond still have an order.
	 */
	private static synchronized long stamp() {
		// Example: two calls within the same millisecond 5000 return 5000 and 5001, and a clock
		// set back still yields lastStamp + 1.
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}

	private static boolean isBusy(CacheItem.CacheState state) {
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
				|| state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING
				|| state == CacheItem.CacheState.PAUSED;
	}

	/**
	 * The entry for key, added (state NONE, no file) if the map does not hold it yet.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			// A new entry starts out as the most recently used one.
			item.lastUsed = stamp();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Evicts least recently used idle entries, other than keep, while the map is over its size.
	 */
	private void trim(String keep) {
		// Each pass scans every entry for the idle one with the smallest lastUsed, so evicting k
		// entries costs k full scans. Example: with maxSize 2 holding A (DOWNLOADED, 10) and B
		// (PLAYING, 20), adding C evicts A, because B is busy and C is keep.
		while (items.size() > maxSize) {
			CacheItem oldest = null;
			for (CacheItem item : items.values()) {
				// keep is null after merge, and equals(null) is false, so then every idle entry is
				// a candidate.
				if (!isBusy(item.state) && !item.fileName.equals(keep) && (oldest == null || item.lastUsed < oldest.lastUsed)) {
					oldest = item;
				}
			}
			// Only busy entries and keep are left, so the loop stops and leaves the map over its
			// size.
			if (oldest == null) {
				return;
			}
			items.remove(oldest.fileName);
			String path = oldest.storedPath;
			// An entry with no path, or whose file is already gone, is dropped without a callback.
			if (path.length() > 0 && new File(path).exists()) {
				// Eviction runs inside the calling method's lock on this map, so the listener runs
				// under it too.
				boolean success = new File(path).delete();
				if (deleteListener != null) {
					deleteListener.onDelete(oldest.fileName, path, success);
				}
			}
		}
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * True when the entry's local file holds the whole track.
	 */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.complete;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key yields CacheItem.empty() rather than null; a known key yields the stored
		// object itself, not a copy.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * The local path stored for key, or "" when there is none.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.storedPath : "";
	}

	/**
	 * Where a download of key is written until it is whole (see DownloadUtils.downloadToFile).
	 */
	public synchronized String getTempPath(String key) {
		String path = getFilePath(key);
		// With no stored path this gives "" rather than a bare suffix.
		return path.length() > 0 ? path + DownloadUtils.TEMP_SUFFIX : "";
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * A path in the cache folder for the track at key: its file name, after a hash of the whole
	 * uri so that equal names from different places do not meet.
	 */
	public String generateFilePath(String key) {
		String name = URLUtil.guessFileName(key, null, null);
		// toHexString writes a negative hash in its unsigned 32-bit form, so the prefix never
		// holds a minus sign. This method reads the static directory without taking the lock.
		return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	public synchronized void setFilePath(String key, String path) {
		obtain(key).storedPath = path != null ? path : "";
		// Passing key to trim keeps the entry just touched from being evicted by its own change;
		// the other setters do the same.
		trim(key);
	}

	public synchronized void setComplete(String key, boolean complete) {
		obtain(key).complete = complete;
		trim(key);
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
		trim(key);
	}

	/**
	 * A change of state marks the entry as used and is reported to statusListener; setting the
	 * state it already has does neither.
	 */
	public synchronized void setState(String key, CacheItem.CacheState state) {
		CacheItem item = obtain(key);
		if (item.state != state) {
			item.state = state;
			item.lastUsed = stamp();
			if (statusListener != null) {
				// The listener is called while this map's lock is held.
				statusListener.onStatusChange(key, state);
			}
		}
		trim(key);
	}

	public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
		obtain(key).progress = progress;
		// The progress is stored even when the state does not change and no listener call follows.
		setState(key, state);
	}

	/**
	 * Folds other's entries into this map. A key only other holds is added. For a key both hold,
	 * the more recently used entry wins, but if it has no local file while the other one has, the
	 * other's file and complete flag are kept. The map is then trimmed to its size.
	 */
	public synchronized void merge(AudioCacheMap other) {
		ArrayList<CacheItem> theirs;
		// The other map's lock is held only while its values are copied, inside this map's lock.
		synchronized (other) {
			theirs = new ArrayList<CacheItem>(other.items.values());
		}
		for (CacheItem their : theirs) {
			CacheItem mine = items.get(their.fileName);
			if (mine == null) {
				// The CacheItem object is shared, not copied, so both maps now hold the same
				// entry.
				items.put(their.fileName, their);
			} else {
				// On equal lastUsed this map's entry wins. Example: mine (30, path "/a", complete)
				// and theirs (40, no path) keep theirs, with path "/a" and complete true.
				CacheItem newer = their.lastUsed > mine.lastUsed ? their : mine;
				CacheItem older = newer == their ? mine : their;
				if (newer.storedPath.length() == 0) {
					newer.storedPath = older.storedPath;
					newer.complete = older.complete;
				}
				items.put(their.fileName, newer);
			}
		}
		// Files evicted by this trim can include ones that only the other map knew about.
		trim(null);
	}

	/**
	 * Writes the entries to file as JSON: {"items": [{"key", "path", "state", "complete",
	 * "progress", "lastUsed"}, …]}.
	 */
	public synchronized void save(File file) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (CacheItem item : items.values()) {
				JSONObject entry = new JSONObject();
				entry.put("key", item.fileName);
				entry.put("path", item.storedPath);
				entry.put("state", item.state.name());
				entry.put("complete", item.complete);
				entry.put("progress", item.progress);
				entry.put("lastUsed", item.lastUsed);
				array.put(entry);
			}
			JSONObject json = new JSONObject();
			json.put("items", array);
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Reads a map written by save. A file that is not such JSON gives an IOException.
	 */
	public static AudioCacheMap load(File file, int maxSize) throws IOException {
		// The buffer is sized from the file length at this moment; the loop fills it and stops
		// early at the end of the stream.
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		// The loaded map has no delete listener and is not trimmed here, so a file holding more
		// than maxSize entries stays over size until the next setter or merge.
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		try {
			JSONArray array = new JSONObject(new String(data, "UTF-8")).getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				CacheItem item = new CacheItem(entry.getString("key"));
				item.storedPath = entry.getString("path");
				// An unknown state name makes valueOf throw IllegalArgumentException, which
				// becomes an IOException below, just like a JSON error.
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.complete = entry.getBoolean("complete");
				item.progress = entry.getInt("progress");
				item.lastUsed = entry.getLong("lastUsed");
				map.items.put(item.fileName, item);
			}
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
		return map;
	}
}
