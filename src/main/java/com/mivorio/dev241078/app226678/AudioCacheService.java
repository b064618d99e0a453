/*
 * Keeps an in-memory map from audio URIs to locally cached files and coordinates the worker
 * services that do the slow work. FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader persist the map to a named database file, and AudioCacheUpdater records a
 * finished download in a file that is no longer the active one. Requests arrive as onStartCommand
 * intents or as direct calls through the binder. Results come back as local broadcasts, which four
 * inner receivers turn into map updates and AudioCache.broadcast.* messages. They share cacheMap
 * and currentFilename, the static filename registry, the pending-download set, a foreground
 * counter that keeps the download notification up, and two timestamps that decide whether a save
 * is due. onCreate must run first, because it sets the broadcast manager and the listeners the
 * rest relies on.
 */
package com.mivorio.dev241078.app226678;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients use the CacheConnection methods directly, while other components drive the same
 * logic through action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheConnection {
	/**
	 * Name of the database file the active cacheMap belongs to. Empty means no file has been
	 * chosen yet, and switchToFile then adopts the new file by merging instead of saving first.
	 */
	private String currentFilename = "";
	/**
	 * File whose load is in flight. loadCache skips a second request for it, and the loader
	 * receiver matches CANCELLED, FILE_NOT_FOUND and ERROR against it; onCreate and onDestroy
	 * reset it to empty.
	 */
	private String loadingFilename;
	/**
	 * File to load once the running save ends: each saver outcome (SAVED, CANCELLED, ERROR) loads
	 * it and clears it, and loadCache clears it when it issues that load itself.
	 */
	private String pendingFilename = "";
	/**
	 * File whose save is in flight. startSave refuses a second save of the same file, and the
	 * saver receiver ignores broadcasts for any other name.
	 */
	private String savingFilename;
	/**
	 * Static registry shared across service instances and the worker services, keyed by database
	 * filename. It is created on first registration. ConcurrentHashMap rejects null keys and
	 * values, so registerCacheMap screens out empty names and turns a null map into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * URIs with a download in progress. The set is created on first add and set back to null when
	 * its last entry is removed, so null and empty both mean nothing pending; isPending copes with
	 * null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Optional extra listener that receives each status change after the STATUS_CHANGE broadcast
	 * has gone out.
	 */
	private StatusListener listener;
	/**
	 * Attached to whichever map is active. Every state change stamps lastChangeTime, which makes
	 * isDirty true until the next completed save, and then rebroadcasts the change.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChange(String file, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(file, status);
			if (listener != null)
				listener.onStatusChange(file, status);
		} // onStatusChange
	}; // statusListener
	/**
	 * Called by a map after it deletes an item's file: success becomes a DELETED broadcast, and
	 * failure an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.CacheDeleteCallback deleteListener = new AudioCacheMap.CacheDeleteCallback() {
		@Override
		public final void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			} // if
		} // onDelete
	}; // deleteListener
	/**
	 * Built by the field initialiser, before onCreate runs, so it has the delete listener but no
	 * status listener until onCreate attaches one.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Millisecond wall-clock stamps compared by isDirty. Example: a change at 5000 and a save
	 * completing at 5200 leave the map clean; a further change at 5300 makes it dirty again.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Number of started downloads still holding the foreground notification; never allowed below
	 * zero.
	 */
	private int foregroundCount;
	/**
	 * Assigned in onCreate; every broadcast helper and receiver goes through it.
	 */
	LocalBroadcastManager localBroadcast;

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	} // getDefaultCacheSize

	private void startForegroundNotification(Notification notification) {
		// Each download that is started raises the count by one. Each completion, cancel or error
		// for a current or pending item lowers it, and the notification goes only at zero.
		++foregroundCount;
		// The same notification id is used on every call, so repeated starts replace one
		// notification rather than stacking; PROGRESS later updates that same id through
		// notificationManager.
		startForeground(R.id.audio_download_notification, notification);
	} // startForegroundNotification

	/**
	 * A null or empty filename is ignored. A null map removes the entry, which the
	 * merge-and-delete path uses to forget a file it has absorbed.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			} // if
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				} // if
			} // if
		} // if
	} // registerCacheMap

	/**
	 * Returns null for a null or empty name, before anything has been registered, or when no map
	 * is stored under that name.
	 */
	public static AudioCacheMap findCacheMap(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(filename);
			} // if
		} // if
		return null;
	} // findCacheMap

	/**
	 * Persists a per-file flag in this service's private preferences, keyed "notfound_" plus the
	 * filename; loadAndMerge reads it to skip that file from then on. Null or empty names are
	 * ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				} // if
			} // if
		} // if
	} // markNotFound

	/**
	 * Does nothing for an empty name, a null map, or a file that is already being saved. The saver
	 * is handed only the filename, which is why the map is put in the registry under that name
	 * before the saver starts.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (map != null && !filename.equals(savingFilename)) {
				// Save cache contents to specified database file
				Intent saver = new Intent(this, AudioCacheSaver.class);
				// Make sure that the saver can find this item
				AudioCacheService.registerCacheMap(filename, map);
				// Use intent to specify file to save to
				saver.putExtra("com.mivorio.dev241078.app226678.extra.FILENAME", filename);
				// Set before the saver starts so the SAVED, CANCELLED or ERROR broadcast for this
				// file can be matched against it.
				savingFilename = filename;
				// Started as a foreground service, which from Android O on obliges the started
				// service to call startForeground promptly.
				ContextCompat.startForegroundService(this, saver);
			} // if
		} // if
	} // startSave

	/**
	 * Makes the map registered under filename the active one. With nothing registered, it creates
	 * a fresh map, registers it, and starts an async load; the LOADED handler then calls back here
	 * with load set to true. With a registered map, it reattaches both listeners, merges the
	 * active map into it when load is true and it is a different object, and adopts it.
	 */
	private void switchCache(String filename, boolean load) {
		AudioCacheMap newMap = findCacheMap(filename);
		if (newMap == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			registerCacheMap(filename, cacheMap);
			loadCache(filename);
		} else {
			newMap.deleteListener = deleteListener;
			newMap.statusListener = statusListener;
			if (load && cacheMap != null && newMap != cacheMap) {
				newMap.merge(cacheMap);
			} // if
			cacheMap = newMap;
		} // if
		// Set in both branches, so loader broadcasts for this name are accepted as the current
		// file from here on.
		currentFilename = filename;
	}

	/**
	 * Precondition: filename is non-null. It asks the loader to read another file with
	 * MERGE_AND_DELETE, so the LOADED handler folds that file into the active map, deletes it and
	 * flags it not found. Files already flagged, and the current file itself, are skipped.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				} // if
			} // if
			// The not-found flag makes this a one-shot per file: after a merge or a FILE_NOT_FOUND
			// reply, later calls for that name send nothing.
			if (!notFound && !filename.equals(currentFilename)) {
				Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra("com.mivorio.dev241078.app226678.extra.FILENAME", filename);
				loader.putExtra("com.mivorio.dev241078.app226678.extra.MERGE_AND_DELETE", true);
				startService(loader);
			} // if
		} // if
	} // loadAndMerge

	/**
	 * Precondition: filename is non-null. Switching to the current file is a no-op. When no file
	 * has been chosen yet, it adopts the new one with a merge, so items gathered beforehand carry
	 * over. Otherwise the current map is registered and saved under its old name, then replaced
	 * without merging. The save has to come first because saveCache reads cacheMap, which
	 * switchCache overwrites.
	 */
	public final void switchToFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				} // if
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				} // if
				registerCacheMap(currentFilename, cacheMap);
				saveCache(currentFilename);
			} // if
			// Also reached when cacheMap is null (after onDestroy); nothing is saved, and
			// switchCache builds or finds a map for the new file.
			switchCache(filename, false);
		} // if
	} // switchToFile

	/**
	 * Saves the active map to currentFilename only when a status change has happened since the
	 * last completed save. It runs when the last foreground download finishes and in onDestroy;
	 * with no current file, startSave ignores the call.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			long now = System.currentTimeMillis();
			startSave(currentFilename, cacheMap);
		} // if
	} // saveIfChanged

	/**
	 * Null-safe on both the set and the URI, so a null URI is never pending.
	 */
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	} // isPending

	/**
	 * ArraySet is a compact set for the small number of downloads expected at once; adding a URI
	 * twice leaves one entry.
	 */
	private void markPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		} // if
		pendingDownloads.add(fromUri);
	} // markPending

	/**
	 * Plain download: existing cache entries are honoured, with no autoplay.
	 */
	public final boolean startDownload(String fromUri) {
		return download(fromUri, false, false, null);
	} // startDownload

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or a
	 * download has just been started. It returns false for no active map, a null or empty URI, or
	 * the cache being disabled in CachePrefs. Only the started case raises foregroundCount and
	 * marks the URI pending.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Make sure this is not already pending
		if (isPending(fromUri)) {
			return true;
		} // if
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite) {
				// Check if already in cache if this is not an overwrite
				if (cacheMap.isCached(fromUri)) {
					// Check if local file still exists
					String localPath = cacheMap.getFilePath(fromUri);
					// A record that says cached but whose file has gone falls through to a fresh
					// download into a newly generated path.
					if (new File(localPath).exists()) {
						cacheMap.setState(fromUri, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fromUri, localPath);
						return true;
					} // if
				} // if
			} // if
			if (CachePrefs.isCacheEnabled()) {
				// QUEUED is set before the downloader starts; DOWNLOADING follows only when the
				// downloader broadcasts it.
				cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
				// Make sure output directory exists
				String outputDir = cacheMap.getDirectory();
				File ofile = new File(outputDir);
				// mkdirs creates missing parents and leaves an existing directory as it is; its
				// result is not checked.
				ofile.mkdirs();

				// Generate the local path for this item and store it
				String localPath = cacheMap.generateFilePath(fromUri);
				cacheMap.setFilePath(fromUri, localPath);

				// Kick off  filedownloader
				Intent downloader = new Intent(this, FileDownloader.class);
				// Pass uri to download
				downloader.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
				// Pass path to download to
				downloader.putExtra("com.mivorio.dev241078.app226678.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				// Set up to ask source for audio
				downloader.putExtra("com.mivorio.dev241078.app226678.extra.ACCEPT_HEADER", "audio/*");
				// Set up autoplay, if specified
				downloader.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", autoplay);
				// And filename to use for updating
				downloader.putExtra("com.mivorio.dev241078.app226678.extra.AUDIO_CACHE_FILENAME", currentFilename);
				// And timestamp, to indicate most recent broadcast
				downloader.putExtra("com.mivorio.dev241078.app226678.extra.TIMESTAMP", System.currentTimeMillis());

				// Pass autoplay intent, if specified
				if (autoplayIntent != null) {
					// Travels through the downloader and comes back on DOWNLOADED, where it is
					// sent if AUTOPLAY is set.
					downloader.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", autoplayIntent);
				} // if

				// Make sure we don't overwrite existing part / whole file...
				downloader.putExtra("com.mivorio.dev241078.app226678.extra.OVERWRITE", false);

				ArrayList<String> bogusTypes = new ArrayList<>();
				bogusTypes.add("text/html");
				downloader.putStringArrayListExtra("com.mivorio.dev241078.app226678.extra.UNACCEPTABLE_MIME_TYPES", bogusTypes);

				// Make sure that the service running in the foreground includes this on the notification
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				// And downloader starts...
				startService(downloader);
				// From here on the isPending check at the top makes repeat calls for this URI
				// return true at once, until a completion, cancel or error removes it.
				markPending(fromUri);
				return true;
			} // if
		} // if

		return false;
	} // download

	/**
	 * Acts only on QUEUED or DOWNLOADING items. It changes no local state: the state, pending set
	 * and foreground count are updated when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cacheMap.getState(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				// Send file downloader a cancel intent
				Intent cancel = new Intent("com.mivorio.dev241078.app226678.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
				cancel.putExtra("com.mivorio.dev241078.app226678.extra.TIMESTAMP", System.currentTimeMillis());
				cancel.putExtra("com.mivorio.dev241078.app226678.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancel);
			} // if
		} // if
	} // cancelDownload

	/**
	 * Returns true whenever the cache is enabled and the item is recorded as cached, even when the
	 * path is empty or the later delete fails; false otherwise. On success the item stays in the
	 * map with its complete flag cleared and its state set to READY.
	 */
	public final boolean deleteCache(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Make sure we're allowed to modify cache
			if (CachePrefs.isCacheEnabled()) {
				// Find local file
				if (cacheMap.isCached(fromUri)) {
					// Check if local file still exists
					final String localPath = cacheMap.getFilePath(fromUri);
					if (localPath != null && localPath.length() > 0) {
						if (new File(localPath).exists()) {
							// The callback reads the cacheMap field when it runs, so if the active
							// map changed during the delete, the reset is applied to the new map.
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public final void onComplete(boolean success) {
									if (success) {
										cacheMap.setComplete(fromUri, false);
										cacheMap.setState(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, localPath);
									} else {
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
									} // if
								} // onComplete
							}).execute(localPath);
						} else {
							// The file is already gone, so the record is reset right away and no
							// DELETED broadcast is sent.
							cacheMap.setComplete(fromUri, false);
							cacheMap.setState(fromUri, CacheItem.CacheState.READY);
						} // if
					} // if
					return true;
				} // if
			} // if
		} // if
		return false;
	} // deleteCache

	/**
	 * Returns a binder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	} // onBind

	@Override
	public boolean onUnbind(Intent intent) {
		// Return true so that onRebind() is called
		return true;
	}

	/**
	 * Receiver registration is guarded by null checks, and the filename fields are reset together
	 * with their receivers so that no stale in-flight name blocks the first save or load.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// get a reference to the broadcast manager
		localBroadcast = LocalBroadcastManager.getInstance(this);

		// get a reference to a notification manager
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. The id "audio_cache" must match the one
		// used in getNotificationBuilder. Low importance, hidden on the lock screen, with no
		// badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create default notification channel
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		} // if

		// Downloads go to a folder among the app's own files.
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

		// Swaps a null or EMPTY sentinel map for a real one, then attaches the status listener
		// that the field initialiser left out.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		} // if
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
			// Set up and register FileDownloader broadcast receiver
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev241078.app226678.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcast.registerReceiver(downloaderReceiver, broadcastFilter);
			} // if
		} // if

		if (saverReceiver == null) {
			// Set up and register AudioCacheSaver broadcast receiver
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev241078.app226678.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcast.registerReceiver(saverReceiver, broadcastFilter);
				// Cleared so a name left over from an earlier instance cannot make startSave skip
				// a save.
				savingFilename = "";
			} // if
		} // if

		if (loaderReceiver == null) {
			// Set up and register AudioCacheLoader broadcast receiver
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev241078.app226678.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcast.registerReceiver(loaderReceiver, broadcastFilter);
				loadingFilename = "";
			} // if
		} // if

		if (updaterReceiver == null) {
			// Set up and register AudioCacheUpdater broadcast receiver
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev241078.app226678.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev241078.app226678.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcast.registerReceiver(updaterReceiver, broadcastFilter);
			} // if
		} // if
	} // onCreate

	/**
	 * A single builder is created lazily and reused. setContentText and setProgress change that
	 * shared builder, so each build carries the last text and progress set on it; download resets
	 * only the text.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		} // if
		return notificationBuilder;
	} // getNotificationBuilder

	/**
	 * Strictly greater: a change stamped in the same millisecond as the save counts as saved.
	 */
	private boolean isDirty() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Receivers are unregistered first, so nothing touches the map once it is released.
	 * savingFilename is cleared before saveIfChanged so the final save is not skipped as a
	 * duplicate, and the save must happen before cacheMap is nulled.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		} // if
		if (saverReceiver != null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		} // if
		if (loaderReceiver != null) {
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		} // if
		if (updaterReceiver != null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		} // if
		saveIfChanged();
		if (cacheMap != null) {
			// The map can stay in the static registry, so its listeners are detached to stop it
			// calling back into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		} // if
		cacheMap = null;
		super.onDestroy();
	} // onDestroy

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	} // onTaskRemoved

	/**
	 * Handles incoming intents
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, int startId) {
		// The intent and its action must be non-null here. START and SET_ITEM are accepted and do
		// nothing beyond having started the service.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev241078.app226678.AudioCache.action.START")) {
			// Ignore
		} else if (action.equals("com.mivorio.dev241078.app226678.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FILENAME");
			// use filename if it exists, otherwise use current file
			if ((filename == null || filename.length() <= 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			} // if
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev241078.app226678.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED turns the save into a no-op while the map is clean; without it the
			// save always runs.
			if (!onlyIfChanged || (isDirty())) {
				saveCache(filename);
			} // if
		} else if (action.equals("com.mivorio.dev241078.app226678.AudioCache.action.LOAD_CACHE")) {
			// Get target filename
			String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FILENAME");
			// use filename if it exists, otherwise use current file
			if ((filename == null || filename.length() <= 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			} // if
			// A null or empty name is ignored by loadCache.
			loadCache(filename);
		} else if (action.equals("com.mivorio.dev241078.app226678.AudioCache.action.SET_ITEM")) {
			// Ignore
		} else if (action.equals("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev241078.app226678.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev241078.app226678.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FROM_URI");
			deleteCache(fromUri);
		} // if
		// Not sticky: the system does not recreate the service after killing it unless start
		// requests are still pending.
		return START_NOT_STICKY;
	} // onStartCommand

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	} // onLowMemory

	/**
	 * This setter and the ones after it forward to the active map and do nothing when there is
	 * none, as after onDestroy.
	 */
	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		} // if
	} // setProgress

	public final void setProgressAndState(String fromUri, int progress, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndState(fromUri, progress, status);
		} // if
	} // setProgressAndState

	public final void setState(String fromUri, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setState(fromUri, status);
		} // if
	} // setState

	public final void setComplete(String fromUri, boolean complete) {
		if (cacheMap != null) {
			cacheMap.setComplete(fromUri, complete);
		} // if
	} // setComplete

	/**
	 * With no active map, getCacheItem returns CacheItem.empty(), the boolean queries return
	 * false, and the path getters below return an empty string.
	 */
	public final CacheItem getCacheItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		} // if
		return CacheItem.empty();
	} // getCacheItem

	public final boolean hasItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fromUri);
		} // if
		return false;
	} // hasItem

	public final boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		} // if
		return false;
	} // isCached

	public final String getFilePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		} // if
		return "";
	} // getFilePath

	public final String getTempPath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getTempPath(fromUri);
		} // if
		return "";
	} // getTempPath

	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		} // if
		return "";
	} // getCacheDirectory

	/**
	 * Ignores a second request for the file already loading. The loader gets no MERGE_AND_DELETE
	 * flag, so its LOADED broadcast takes the plain branch, which acts only if this file is still
	 * current. Any deferred load of the same file is cleared, since it has now been issued.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (filename.equals(loadingFilename)) {
				return;
			} // if
			// Load cache contents from specified database file
			Intent loader = new Intent(this, AudioCacheLoader.class);
			// Use intent to specify file to load from
			loader.putExtra("com.mivorio.dev241078.app226678.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loader);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			} // if
		} // if
	} // loadCache

	private void saveCache(String filename) {
		// startSave holds a pointer to the map in memory, so we won't have any
		// issues listening in on changes to the cache
		startSave(filename, cacheMap);
	}

	/**
	 * Generic failure with an empty FILE extra and no message, used when no detail is available.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FILE", "");
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	/**
	 * FILE carries the URI or filename the error concerns, and ERROR_MESSAGE the text for the
	 * user.
	 */
	final void broadcastErrorMessage(String file, String error) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE", error);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FILE", file);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent when download finds the file already present; TO_PATH is the existing local path.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.TO_PATH", toPath);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.TO_PATH", toPath);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.TO_PATH", toPath);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	/**
	 * The state travels as its enum name, so receivers compare it with CacheState names.
	 */
	private void broadcastStatusChange(String filename, CacheItem.CacheState state) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.STATUS", state.name());
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FILE", filename);
		localBroadcast.sendBroadcast(broadcastIntent);
	}


    /**
     * For every action, a result is accepted only when its AUDIO_CACHE_FILENAME is the current
     * file or the active map already has the URI; a missing filename extra counts as not current.
     * DOWNLOADED is the exception: for a non-current file it is also passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
	        String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.AUDIO_CACHE_FILENAME");
	        boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev241078.app226678.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0) {
		            // Make sure the file is for this cache
		            if (isCurrentFile || cacheMap.hasItem(fromUri)) {
			            String toPath = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.TO_PATH");
			            // Set state to downloading
			            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
			            // Marks it pending even when this instance did not start the download. No
			            // foreground increment goes with this, which is why the decrements below
			            // clamp the count at zero.
			            markPending(fromUri);
			            // Broadcast message that downloading is happening (might affect other cache UIs...)
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCache.broadcast.DOWNLOADING");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
			            broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.TO_PATH", toPath);
			            localBroadcast.sendBroadcast(broadcastIntent);
		            } // if
	            } // if
            } // if

            if ("com.mivorio.dev241078.app226678.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0) {
		            // Make sure the file is for this cache
		            if (isCurrentFile || cacheMap.hasItem(fromUri)) {
			            String toPath = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.TO_PATH");
			            // Set state to downloaded
			            cacheMap.setComplete(fromUri, true);
			            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
			            // Check if we should autoplay
			            if (intent.getBooleanExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false)) {
				            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT");
				            if (autoplayIntent != null) {
					            try {
						            autoplayIntent.send();
					            } catch (PendingIntent.CanceledException ex) {
						            // Do nothing, if the intent got cancelled
					            } // try
				            } // if
			            } // if
			            // Worked out before the URI leaves the pending set, because removal would
			            // make isPending false.
			            boolean foregroundStop = isCurrentFile || AudioCacheService.this.isPending(fromUri);
			            if (pendingDownloads != null) {
				            pendingDownloads.remove(fromUri);
				            if (pendingDownloads.isEmpty()) {
					            pendingDownloads = null;
				            } // if
			            } // if
			            // Broadcast message that downloading is complete
			            broadcastDownloaded(fromUri, toPath);
			            // Example: two downloads raise the count to 2. The first completion lowers
			            // it to 1 and the notification stays; the second reaches 0, saves if
			            // dirty, and removes the notification.
			            if (foregroundStop) {
				            --foregroundCount;
				            if (foregroundCount <= 0) {
					            foregroundCount = 0;
					            saveIfChanged();
					            stopForeground(true);
				            } // if
			            } // if
		            } // if
		            // Runs independently of the block above, so a download for another file that
		            // the active map also holds updates the map here and also updates that file's
		            // record.
		            if (!isCurrentFile) {
			            // Set the downloaded state in the file we're actually rebuilding
			            String toPath = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.TO_PATH");
			            // All three values must be non-empty, or the other file's record is left
			            // unchanged.
			            if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
				            Intent updaterIntent = new Intent("com.mivorio.dev241078.app226678.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
				            // Copy normal parameters
				            if (intent != null) {
					            // Copies every original extra, including AUTOPLAY and
					            // AUTOPLAY_INTENT, so the updater's SAVED broadcast can trigger
					            // autoplay and end the pending state.
					            updaterIntent.putExtras(intent.getExtras());
				            } // if
				            // Set up unique parameters
				            updaterIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUDIO_CACHE_FILENAME", filename);
				            updaterIntent.putExtra("com.mivorio.dev241078.app226678.extra.KEY", fromUri);
				            updaterIntent.putExtra("com.mivorio.dev241078.app226678.extra.PATH", toPath);
				            // Start the actual updater
				            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
			            } // if
		            } // if
	            } // if
	            return;
            } // if

            // PROGRESS only updates the notification; the map's own progress is left unchanged.
            if ("com.mivorio.dev241078.app226678.FileDownloader.broadcast.PROGRESS".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0) {
		            // Make sure the file is for this cache
		            if (isCurrentFile || cacheMap.hasItem(fromUri)) {
			            long progress = intent.getLongExtra("com.mivorio.dev241078.app226678.extra.PROGRESS_BYTES", 0);
			            long total = intent.getLongExtra("com.mivorio.dev241078.app226678.extra.TOTAL_BYTES", 0);
			            String path = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.TO_PATH");
			            if (path == null) {
				            path = "";
			            } else {
				            // just extract filename from path
				            String filenameOnly = path;
				            // Example: "/files/audio_cache/track.mp3" gives "track.mp3".
				            // Backslashes are searched only when the path has no forward slash.
				            int n = filenameOnly.lastIndexOf('/');
				            if (n < 0) {
					            n = filenameOnly.lastIndexOf('\\');
				            } // if
				            if (n >= 0) {
					            filenameOnly = filenameOnly.substring(n + 1);
				            } // if
				            path = filenameOnly;
			            } // if
			            // The byte counts are cast to int for setProgress, which keeps only the
			            // low 32 bits of longer values.
			            Notification notification = getNotificationBuilder().setContentText(path)
					            .setProgress((int)total, (int)progress, false).build();
			            // Update the foreground notification with the download progress
			            notificationManager.notify(R.id.audio_download_notification, notification);
		            } // if
	            } // if
	            return;
            } // if

            if ("com.mivorio.dev241078.app226678.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0) {
		            // Make sure that the file is for this cache
		            if (isCurrentFile || cacheMap.hasItem(fromUri)) {
			            // CANCELLED is recorded for any matching item, but the pending and
			            // foreground cleanup runs only for the current file or a pending URI.
			            cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
			            if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
				            if (pendingDownloads != null) {
					            pendingDownloads.remove(fromUri);
					            if (pendingDownloads.isEmpty()) {
						            pendingDownloads = null;
					            } // if
				            } // if
				            --foregroundCount;
				            if (foregroundCount <= 0) {
					            foregroundCount = 0;
					            saveIfChanged();
					            stopForeground(true);
				            } // if
			            } // if
		            } // if
	            } // if
	            return;
            } // if

            if ("com.mivorio.dev241078.app226678.FileDownloader.broadcast.ERROR".equals(action)) {
	            String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0) {
		            // Make sure the file is for this cache
		            if (isCurrentFile || cacheMap.hasItem(fromUri)) {
			            cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
			            String info = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
			            // A non-empty message is rebroadcast with the URI as FILE; otherwise the
			            // generic error goes out, with no URI attached.
			            if (info != null && info.length() > 0) {
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCache.broadcast.ERROR");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE", info);
				            broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FILE", fromUri);
				            localBroadcast.sendBroadcast(broadcastIntent);
			            } else {
				            broadcastError();
			            } // if
			            if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
				            if (pendingDownloads != null) {
					            pendingDownloads.remove(fromUri);
					            if (pendingDownloads.isEmpty()) {
						            pendingDownloads = null;
					            } // if
				            } // if
				            --foregroundCount;
				            if (foregroundCount <= 0) {
					            foregroundCount = 0;
					            saveIfChanged();
					            stopForeground(true);
				            } // if
			            } // if
		            } // if
	            } // if
            } // if
        } // onReceive

    } // FileDownloaderReceiver

	/**
	 * Handles only broadcasts for the file being saved. All three outcomes clear savingFilename
	 * and then issue any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev241078.app226678.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save stamps lastSaveTime, so after a cancelled or failed
					// save isDirty stays true and a later saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					} // if
				} // if
				return;
			} // if

			if ("com.mivorio.dev241078.app226678.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					} // if
				} // if
				return;
			} // if

			if ("com.mivorio.dev241078.app226678.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					} // if
				} // if
			} // if
		} // onReceive

		void broadcastSaved(String filename) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCache.broadcast.SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FILENAME", filename);
			localBroadcast.sendBroadcast(broadcastIntent);
		}

	} // AudioCacheSaverReceiver

	/**
	 * The MERGE_AND_DELETE flag tells merge loads from loadAndMerge apart from plain loads of the
	 * current file from loadCache; each is handled differently for every outcome.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev241078.app226678.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Acts only when the loaded file is not current and its map is in the
					// registry. The active map is merged into the loaded one, which becomes active
					// and is re-registered under the current name, so currentFilename keeps
					// pointing at the combined map. The source file is then deleted, flagged not
					// found and dropped from the registry.
					if (intent.getBooleanExtra("com.mivorio.dev241078.app226678.extra.MERGE_AND_DELETE", false)) {
						boolean sharedLoad = false;
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							// Make sure we're using an up-to-date version of the cache
							AudioCacheMap newMap = AudioCacheService.findCacheMap(filename);
							if (newMap != null) {
								if (newMap != null) {
									newMap.deleteListener = deleteListener;
									newMap.statusListener = statusListener;
									if (newMap != cacheMap && cacheMap != null) {
										newMap.merge(cacheMap);
									} // if
									cacheMap = newMap;
									AudioCacheService.registerCacheMap(currentFilename, cacheMap);
								} // if
								File cacheFile = getFileStreamPath(filename);
								// find filename
								String cacheFilename = cacheFile.getAbsolutePath();
								// Delete database file
								if (cacheFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onComplete(boolean success) {
										} // onComplete
									}).execute(cacheFilename);
								} // if
								// Flagged whatever the deletion outcome, since the callback
								// ignores it, so loadAndMerge never asks for this file again.
								markNotFound(AudioCacheService.this, filename);
								AudioCacheService.registerCacheMap(filename, null);
								sharedLoad = true;
							} // if
						} // if
						if (sharedLoad) {
							// Stamping a change marks the merged map dirty, so the next
							// saveIfChanged writes the absorbed items into the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						} // if
					} else {
						// A load that finishes after the user has switched to another file is
						// ignored.
						if (filename.equals(currentFilename)) {
							// With load set to true, switchCache takes the registered map for this
							// file and merges in anything added to the active map while the load
							// was running.
							switchCache(filename, true);
							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							} // if
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						} // if
					} // if
				} // if
				return;
			} // if

			// Only a cancel for the in-flight file is rebroadcast and clears loadingFilename.
			if ("com.mivorio.dev241078.app226678.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				} // if
				return;
			} // if

			if ("com.mivorio.dev241078.app226678.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FILENAME");
				// A missing file during a merge load is only flagged, so it is not requested
				// again; for a plain load it is reported as an error.
				if (intent.getBooleanExtra("com.mivorio.dev241078.app226678.extra.MERGE_AND_DELETE", false)) {
					// Mark file as not found
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					} // if
				} // if
				return;
			} // if

			if ("com.mivorio.dev241078.app226678.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FILENAME");
				// Merge-load errors are dropped silently, and the file is not flagged, so a later
				// loadAndMerge retries it.
				if (!intent.getBooleanExtra("com.mivorio.dev241078.app226678.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					} // if
				} // if
			} // if

		} // onReceive

	} // AudioCacheLoaderReceiver

	/**
	 * Receives outcomes from AudioCacheUpdater, which records downloads that completed for a file
	 * other than the active one. Here the pending set and foreground count are settled for those
	 * downloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev241078.app226678.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.PATH");
					// Autoplay is sent only after the other file's record has been updated.
					if (intent.getBooleanExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// Do nothing, if the intent got cancelled
							} // try
						} // if
					} // if
					// If this was still pending, then we can assume this is still downloading...
					if (isPending(fromUri)) {
						boolean foregroundStop = isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							} // if
						} // if
						broadcastDownloaded(fromUri, toPath);
						if (foregroundStop) {
							--foregroundCount;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							} // if
						} // if
					} else {
						broadcastDownloaded(fromUri, toPath);
					} // if
				} // if
				return;
			} // if

			// Cancel and error outcomes broadcast nothing and leave the active map untouched,
			// since the item belongs to another file; they only release the pending entry and its
			// foreground slot.
			if ("com.mivorio.dev241078.app226678.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							} // if
						} // if
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						} // if
					} // if
				} // if
				return;
			} // if

			if ("com.mivorio.dev241078.app226678.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							} // if
						} // if
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						} // if
					} // if
				} // if
			} // if

		} // onReceive

	} // AudioCacheUpdaterReceiver


} // AudioCacheService
