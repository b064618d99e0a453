/*
 * Downloads one URI at a time to a file or directory on the service's worker thread, reporting
 * each step as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) that
 * carries the caller's extras. Cancel requests are handled in onStartCommand on the main thread,
 * before they are queued. A cancel for the running URI sets the cancelled flags at once. A cancel
 * for any other URI is parked in queuedCancels until that URI's turn comes in onHandleIntent.
 * fromUri, timestamp, cancelled and progressListener describe the current download and are shared
 * between both threads.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService runs onHandleIntent for one queued intent at a time, in arrival order, so only one
 * download is ever in progress.
 */
public class FileDownloader extends IntentService {

    /*
     * Fields
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for every download so a cancel or onDestroy on the main thread can flag the
     * reporter of the running transfer.
     */
    ProgressReporter progressListener;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand reads
     * or sets them on the main thread; a timestamp of 0 means none was given.
     */
    private volatile String fromUri;
    private volatile long timestamp; // to use in cancel action
    private volatile boolean cancelled;
    /**
     * Cancel requests for downloads still waiting in the queue, by uri, with their timestamps.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("FileDownloader");
    }

    // Downloads a file. Returns it if downloaded successfully, otherwise null.
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent inputIntent) {

        // If we have insufficient parameters, we can't do anything
        if (fromUri == null || toPath == null)
            return null;

        // If destination path is pointing to a directory, we need to automatically determine the file name
        File destFile = new File(toPath);
        // With a directory as target, the file name is guessed from the URI alone; the
        // IllegalArgumentException below is not an IOException, so it escapes this method
        // uncaught.
        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destFile = new File(destFile, filename);
        }

        // Check if the file already exists, and if overwriting is disabled, we are done
        if (!overwrite && destFile.exists())
            return destFile;

        // OK, we need to download the file to the destination path
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        // The finally block releases the lock on every exit, including errors.
        try {
            // Hold a Wifi lock while downloading.
            if (wifiLock != null) {
                // Not reference counted, so one release frees the lock however often it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String destFilePath = destFile.getAbsolutePath();

            // Broadcast before-downloading event
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (inputIntent != null)
                broadcastIntent.putExtras(inputIntent.getExtras());
            broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.TO_PATH", destFilePath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Built before connecting and stored in the field, so a cancel arriving mid-transfer
            // reaches this reporter.
            progressListener = new ProgressReporter(fromUri, new Intent(inputIntent));

            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");

            // Create a new HTTP connection
            HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null,  30000, 60000);
            if (connection != null) {

                // Test content-type, if requested
                if (unacceptableMimeTypes == null || !DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {

                    // OK, we got our connection. Let's start downloading the file.
                    DownloadUtils.downloadToFile(connection, destFile, progressListener);
                } else {
                    // FileNotFoundException is an IOException, so this lands in the catch below
                    // and ends as an ERROR broadcast with a null result.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), inputIntent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        // Also reached after a cancelled transfer; onHandleIntent checks cancelled before treating
        // the file as downloaded.
        return destFile;
    }

    private void broadcastCancelled(String fromUri, Intent inputIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null)
            broadcastIntent.putExtras(inputIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent inputIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null)
            broadcastIntent.putExtras(inputIntent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /*
     * IntentService overrides
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onStartCommand, which
        // can already broadcast a cancel.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so its reporter stops broadcasting and reportProgress returns
        // true.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was dealt with in onStartCommand; it is no download
        if ("com.mivorio.dev241078.app226678.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Reset per intent so a cancel aimed at the previous download does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev241078.app226678.extra.TIMESTAMP", 0);
        // A download cancelled while it waited in the queue ends here, unless it was requested
        // after the cancel.
        Long cancelTime = fromUri != null ? queuedCancels.remove(fromUri) : null;
        // A parked cancel is consumed by the first matching download. Example: cancel timestamp
        // 1000 stops a queued request stamped 900, but lets one stamped 1100 run; a 0 on either
        // side always cancels.
        if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        String toPath = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev241078.app226678.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev241078.app226678.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File destFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before destFile so a cancelled transfer reports CANCELLED, never DOWNLOADED,
            // even though a file was returned.
            if (cancelled)
                broadcastCancelled(fromUri, intent);
            else if (destFile != null) {
                // Broadcast after-downloading event
                String destFilePath = destFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.TO_PATH", destFilePath);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null &&
                    action.equals("com.mivorio.dev241078.app226678.FileDownloader.action.CANCEL")) {
                String targetFromUri = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.FROM_URI");
                long targetTimestamp = intent.getLongExtra("com.mivorio.dev241078.app226678.extra.TIMESTAMP", 0);
                // If both timestamps are specified and the request is older than the current download, ignore it
                boolean proceedToCancel = targetTimestamp == 0 || timestamp == 0 || targetTimestamp >= timestamp;
                // A null target URI cancels whatever fromUri currently holds, while an empty one
                // is ignored entirely.
                if (targetFromUri == null || (targetFromUri.length() > 0 && targetFromUri.equals(fromUri) && proceedToCancel)) {
                    // We found the download we need to stop; let's cancel it
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Reports the current fromUri, which for a null target is the only URI known.
                    broadcastCancelled(fromUri, intent);
                } else if (targetFromUri.length() > 0) {
                    // Parked for onHandleIntent; a later cancel for the same URI replaces the
                    // stored timestamp.
                    queuedCancels.put(targetFromUri, targetTimestamp);
                }
            }
        }
        // The cancel intent is queued too; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Inner classes
     */
    final class ProgressReporter implements DownloadUtils.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total with a floor of 2 MiB: a 100,000,000-byte file gives
            // 5,000,000, while a 10,000,000-byte file or an unknown total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev241078.app226678.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.mivorio.dev241078.app226678.extra.TOTAL_BYTES", (long) totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // The total feeds later getBufferSize calls and each progress broadcast.
            this.totalBytes = totalBytes;
        }
    }
}
