/*
 * Handles one request at a time on the IntentService worker thread. It loads the named cache file
 * into a map sized by AudioCacheService's default and registers it there. It then reports the
 * outcome by a local broadcast whose action ends in the result word.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's files folder) into a new AudioCacheMap, registers
 * it with AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR. Each
 * answer carries FILENAME and MERGE_AND_DELETE as they came in.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result;
		// A missing file is not treated as an error: it answers FILE_NOT_FOUND and registers
		// nothing.
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// An IOException from reading or parsing leaves no map registered under this name.
				AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()));
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev241078.app226678.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FILENAME", filename);
		// MERGE_AND_DELETE is echoed back, as false when absent, so the receiver knows what to do
		// with the loaded map.
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev241078.app226678.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
