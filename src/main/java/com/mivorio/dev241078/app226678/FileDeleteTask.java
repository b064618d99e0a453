/*
 * Runs the deletions on an AsyncTask worker and reports the result through the optional callback
 * in onPostExecute.
 */
package com.mivorio.dev241078.app226678;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the callback, on the main
 * thread, whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path with no file counts as deleted, because only a file that still exists fails;
			// an empty list of paths gives true.
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onComplete(success);
		}
	}
}
