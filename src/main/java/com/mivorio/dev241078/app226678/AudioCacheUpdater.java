/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread. It finds or
 * builds the map for the named cache file, records the download in it, rewrites the whole file and
 * answers by a local broadcast. Any other action is ignored, with no answer sent.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, saved at PATH) in a cache file other than the
 * current one (AUDIO_CACHE_FILENAME): in the map registered under that name, else in the file's
 * contents, else in a new map, which is then registered and written to the file. It answers SAVED
 * with the request's extras (so AUTOPLAY and AUTOPLAY_INTENT travel on), or ERROR with KEY. It is
 * started as a foreground service, so from Android O on it shows the cache notification while it
 * runs.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Entering the foreground in onCreate meets the startForegroundService deadline on O and
		// later, before any work starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.status_saving_cache))
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.build());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.mivorio.dev241078.app226678.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.PATH");
		File file = getFileStreamPath(filename);
		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			AudioCacheMap map = AudioCacheService.findCacheMap(filename);
			// A map built here is registered before it is changed, so it stays registered even if
			// the later save fails.
			if (map == null) {
				map = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize())
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				AudioCacheService.registerCacheMap(filename, map);
			}
			// The three setters run in this order, and each trims while sparing key; once the
			// entry is DOWNLOADED it is idle and can be evicted by a later change.
			map.setFilePath(key, path);
			map.setComplete(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(file);
			broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCacheUpdater.broadcast.SAVED");
			// Every extra of the request is copied, KEY and PATH included.
			broadcastIntent.putExtras(intent.getExtras());
		} catch (IOException e) {
			e.printStackTrace();
			broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCacheUpdater.broadcast.ERROR");
			// The error answer carries only KEY, so the autoplay extras do not travel on.
			broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.KEY", key);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
