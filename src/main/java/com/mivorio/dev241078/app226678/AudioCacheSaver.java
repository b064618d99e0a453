/*
 * Handles each save on the IntentService worker thread. It looks the map up by name in
 * AudioCacheService and writes it with the map's own JSON save. It then reports by a local
 * broadcast whose action ends in SAVED or ERROR and which carries FILENAME.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files folder and answers SAVED, or ERROR when no map is registered or the write fails. It is
 * started as a foreground service, so from Android O on it shows the cache notification while it
 * runs.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// From O on, a service started with startForegroundService must call startForeground soon,
		// so it is done in onCreate, before the first intent is handled. Earlier versions show no
		// notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.status_saving_cache))
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.build());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		String result = "ERROR";
		// With no registered map nothing is written, and the answer stays ERROR.
		if (map != null) {
			try {
				map.save(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
