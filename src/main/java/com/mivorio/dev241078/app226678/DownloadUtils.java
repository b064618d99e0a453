/*
 * Helpers for one HTTP download. openConnection checks the address and the status,
 * hasUnacceptableContentType lets the caller turn down a response by its type, and downloadToFile
 * streams the body into a temporary file and renames it over the target. The ProgressCallback is
 * asked for the total first, then for the buffer size, then after each filled buffer whether to
 * stop.
 */
package com.mivorio.dev241078.app226678;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP side of FileDownloader.
 */
final class DownloadUtils {
	/**
	 * A download is written to its path plus this suffix and renamed when it is whole, so a file
	 * at the path itself is always complete.
	 */
	static final String TEMP_SUFFIX = ".part";

	interface ProgressCallback {
		/**
		 * How many bytes to take in between two reports; asked after setTotalBytes.
		 */
		int getBufferSize();

		/**
		 * Returns true to stop the download.
		 */
		boolean reportProgress(long progressBytes);

		/**
		 * The length the server announced, or 0 when it gave none.
		 */
		void setTotalBytes(long totalBytes);
	}

	private DownloadUtils() {
	}

	/**
	 * Connects to an http or https address and returns the connection once the server has
	 * answered 200. Any other answer, or an address that is not http, is an IOException.
	 * userAgent may be null.
	 */
	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		// No request is sent here; getResponseCode below makes the connection. A file or other
		// non-HTTP scheme yields another URLConnection type and is rejected, while https passes
		// because its connection is a subclass.
		URLConnection urlConnection = new URL(uri).openConnection();
		if (!(urlConnection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP address: " + uri);
		}
		HttpURLConnection connection = (HttpURLConnection) urlConnection;
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			// Disconnected before throwing, since the caller never receives this connection to
			// close it.
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + uri);
		}
		return connection;
	}

	/**
	 * True when the response's content type (without parameters, any case) is one of types.
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		// Parameters are cut off, so "text/HTML; charset=utf-8" compares as text/html.
		int n = contentType.indexOf(';');
		if (n >= 0) {
			contentType = contentType.substring(0, n);
		}
		contentType = contentType.trim().toLowerCase(Locale.US);
		for (String type : types) {
			if (contentType.equals(type.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the response into destFile, reporting progress after every getBufferSize() bytes and
	 * at the end. When a report asks to stop, the partial file is deleted and destFile is left as
	 * it was. The connection is closed in every case.
	 */
	static void downloadToFile(HttpURLConnection connection, File destFile, ProgressCallback callback) throws IOException {
		File tempFile = new File(destFile.getPath() + TEMP_SUFFIX);
		boolean stopped = false;
		try {
			// getContentLength is -1 when the length is unknown, and that becomes 0.
			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
			File parent = destFile.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(tempFile);
				try {
					// Sized after setTotalBytes, so the callback can choose a buffer from the
					// total.
					byte[] buffer = new byte[callback.getBufferSize()];
					long done = 0;
					boolean end = false;
					// Example: a buffer of 8192 and a 20000-byte body give reports at 8192, 16384
					// and 20000. A 16384-byte body reports 16384 twice, the second time from a
					// last round that reaches the end with nothing read.
					while (!end && !stopped) {
						// Fill the whole buffer (or reach the end) before writing and reporting it
						int filled = 0;
						while (filled < buffer.length) {
							int n = in.read(buffer, filled, buffer.length - filled);
							if (n < 0) {
								end = true;
								break;
							}
							filled += n;
						}
						out.write(buffer, 0, filled);
						done += filled;
						stopped = callback.reportProgress(done);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		// A stop leaves destFile as it was. An exception thrown above also skips the rename and
		// keeps the .part file.
		if (stopped) {
			tempFile.delete();
			return;
		}
		// Removed first because File.renameTo does not replace an existing file on every platform.
		if (destFile.exists()) {
			destFile.delete();
		}
		if (!tempFile.renameTo(destFile)) {
			throw new IOException("Unable to move " + tempFile + " to " + destFile);
		}
	}
}
