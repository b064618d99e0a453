/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent checks the
 * item and the storage, then gets the audio either from the assets or by waiting on a
 * FileDownloader download. saveSound then copies it into shared storage and the MediaStore. The
 * only shared state is the LocalBroadcastManager set in onCreate, which carries both the download
 * answers and this service's results. Every return path sends one broadcast.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Sets a playlist item as ringtone, notification or alarm sound. AUDIO_ITEM is the item,
 * AUDIO_FOLDER the playlist's asset folder and RINGTONE_TYPE a RingtoneManager.TYPE_* value. The
 * item's audio (an asset from AUDIO_FOLDER, or a remote file fetched through FileDownloader) is
 * saved in the shared Ringtones, Notifications or Alarms folder, entered in the MediaStore and
 * made the default sound of that type. It answers RINGTONE_SET, or ERROR with the reason in
 * ERROR_MESSAGE; a live stream is refused.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Set in onCreate. It both sends this service's answers and receives FileDownloader's.
	 */
	private LocalBroadcastManager broadcastManager;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER");
		// A missing RINGTONE_TYPE falls back to TYPE_RINGTONE. Any value other than notification
		// or alarm also takes the ringtone branch below.
		int ringtoneType = intent.getIntExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		if (item == null) {
			broadcastError(getString(R.string.error_invalid_parameters));
			return;
		}
		// typeName fills in the error messages. directoryType is both the shared folder and, from
		// Q on, the MediaStore relative path.
		String typeName;
		String directoryType;
		if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
			typeName = getString(R.string.notification_sound);
			directoryType = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
			typeName = getString(R.string.alarm_sound);
			directoryType = Environment.DIRECTORY_ALARMS;
		} else {
			typeName = getString(R.string.ringtone);
			directoryType = Environment.DIRECTORY_RINGTONES;
		}
		// A live stream never ends, and a playlist file only leads to streams
		if (item.type.isLiveStream() || (!item.isAsset() && !item.isDownloadable())) {
			broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
			return;
		}
		// The check comes before any download, so nothing is fetched when the file could not be
		// stored.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			broadcastError(getString(R.string.unable_to_set_no_external_storage, typeName));
			return;
		}

		String name;
		File downloaded = null;
		if (item.isAsset()) {
			// An asset's file name is the last path part of item.uri. A null uri gives an empty
			// name, which is refused.
			name = item.uri == null ? "" : new File(item.uri).getName();
			if (name.length() == 0) {
				broadcastError(getString(R.string.unable_to_determine_filename));
				return;
			}
		} else {
			// FileDownloader names the file itself when it is given a folder
			DownloadResult result = download(item.uri, getCacheDir());
			// A null path means FileDownloader answered ERROR or CANCELLED, or the wait was
			// interrupted. Its error text is used only when it is not empty.
			if (result.path == null) {
				broadcastError(result.error != null && result.error.length() > 0 ? result.error : getString(R.string.general_file_error));
				return;
			}
			downloaded = new File(result.path);
			name = downloaded.getName();
		}

		Uri soundUri;
		try {
			// An asset is opened at folder + "/" + item.uri, so folder "pl" and uri "a.mp3" give
			// "pl/a.mp3". A download is read from its copy in the cache.
			InputStream in = downloaded == null ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(downloaded);
			try {
				soundUri = saveSound(in, name, item, ringtoneType, directoryType);
			} finally {
				// The input is closed even if saveSound throws.
				in.close();
			}
		} catch (IOException e) {
			// An IOException while opening, copying or closing counts as a failed save and is
			// reported below as the general file error.
			e.printStackTrace();
			soundUri = null;
		} finally {
			// The cache copy is deleted whether or not the save worked.
			if (downloaded != null) {
				downloaded.delete();
			}
		}
		if (soundUri == null) {
			broadcastError(getString(R.string.general_file_error));
			return;
		}
		// The sound is made the default for its type only once the MediaStore has returned a uri
		// for it.
		RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);

		Intent broadcastIntent = new Intent("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The type goes back with the success broadcast, so a listener can tell which default
		// changed.
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filled in by the receiver in download and read after the latch opens. countDown and await
	 * order those writes before the read.
	 */
	static final class DownloadResult {
		String path;
		String error;
	}

	/**
	 * Hands the download to FileDownloader and waits, on this worker thread, for its DOWNLOADED,
	 * ERROR or CANCELLED answer about this request. The request is told apart from the cache's
	 * downloads by the RINGTONE_TYPE extra, which FileDownloader copies into its answers.
	 */
	private DownloadResult download(final String fromUri, File directory) {
		final DownloadResult result = new DownloadResult();
		final CountDownLatch done = new CountDownLatch(1);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Answers that lack the RINGTONE_TYPE extra, or that are for another URI, belong
				// to other downloads. They are skipped without opening the latch.
				if (!intent.hasExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE")
						|| !fromUri.equals(intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FROM_URI"))) {
					return;
				}
				if ("com.mivorio.dev241078.app226678.FileDownloader.broadcast.DOWNLOADED".equals(intent.getAction())) {
					result.path = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.TO_PATH");
				} else {
					// Both ERROR and CANCELLED land here. If the answer carries no ERROR_MESSAGE,
					// error stays null and the caller falls back to the general file error.
					result.error = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
				}
				done.countDown();
			}
		};
		IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.ERROR");
		filter.addAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.CANCELLED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the service starts, so no answer can arrive unheard.
		broadcastManager.registerReceiver(receiver, filter);
		try {
			Intent downloader = new Intent(this, FileDownloader.class);
			downloader.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
			downloader.putExtra("com.mivorio.dev241078.app226678.extra.TO_PATH", directory.getAbsolutePath());
			downloader.putExtra("com.mivorio.dev241078.app226678.extra.ACCEPT_HEADER", "audio/*");
			// The value 0 is only a marker, since the receiver checks that the extra is present
			// and not what it holds.
			downloader.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", 0);
			startService(downloader);
			// Blocks the worker thread with no timeout until a matching answer arrives.
			// LocalBroadcastManager delivers on the main thread, so this wait doesn't hold up
			// delivery.
			done.await();
		} catch (InterruptedException e) {
			// The interrupt flag is kept, and the result comes back with neither path nor error
			// set.
			Thread.currentThread().interrupt();
		} finally {
			// The receiver is unregistered on every exit, so repeated requests don't pile up
			// receivers.
			broadcastManager.unregisterReceiver(receiver);
		}
		return result;
	}

	/**
	 * Saves the sound in the shared folder of its type and enters it in the MediaStore; returns
	 * its content uri, or null if the MediaStore refused it. From Android Q on the MediaStore
	 * makes the file itself (under a new name if the name is taken); before, the file is written
	 * to the folder and its MediaStore entry, if it has one already, is brought up to date.
	 */
	private Uri saveSound(InputStream in, String name, AudioItem item, int ringtoneType, String directoryType) throws IOException {
		// The text after the last dot, lowercased, picks the MIME type, so "Bell.MP3" gives "mp3".
		// A name with no dot gives an empty extension.
		String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		// A null or empty title falls back to the file name.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		// MP3 is the commonest kind of track where the extension tells nothing
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		if (item.artist != null) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		}
		// The flag that matches ringtoneType is true and the other two are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
			// If insert returns null, nothing is written and null goes back to the caller, which
			// reports the general file error.
			Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (soundUri != null) {
				// copy closes this output stream. The input stays open for the caller to close.
				copy(in, resolver.openOutputStream(soundUri));
			}
			return soundUri;
		}

		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		// The result of mkdirs is ignored. If the folder is missing, the FileOutputStream throws
		// FileNotFoundException, which is an IOException.
		directory.mkdirs();
		// A file of the same name already in the folder is overwritten.
		File soundFile = new File(directory, name);
		copy(in, new FileOutputStream(soundFile));
		String path = soundFile.getAbsolutePath();
		values.put(MediaStore.MediaColumns.DATA, path);
		// The length is read after copy has closed the file, so it covers the whole sound.
		values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// Looks up a row by its DATA path, so saving the same file again updates that row instead
		// of adding a second one.
		Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					Uri soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
					resolver.update(soundUri, values, null, null);
					return soundUri;
				}
			} finally {
				cursor.close();
			}
		}
		// With no matching row or a null cursor a new row is inserted, and insert may return null.
		return resolver.insert(contentUri, values);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// Copies in 8 KiB chunks until read returns -1.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Only the output is closed, even on failure.
			out.close();
		}
	}

	/**
	 * Each early exit in onHandleIntent sends one of these and then returns.
	 */
	private void broadcastError(String message) {
		Intent broadcastIntent = new Intent("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
