/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the resulting playlist in a static field shared by every instance and caller. Each step
 * writes a PlaylistStatus to a volatile field and to private SharedPreferences, so the static
 * readStatus helpers can report progress from elsewhere. Each outcome is announced through
 * LocalBroadcastManager with FILENAME, PLAYLIST_ID or STATUS extras. A CANCEL action is
 * intercepted on the main thread in onStartCommand, which flags the running loader or expander
 * while onHandleIntent is still busy. LOAD fills currentPlaylist and EXPAND and SAVE read it, so
 * EXPAND or SAVE sent before a successful LOAD or setCurrentPlaylist find null and end in
 * ERROR_EXPANDING or ERROR_SAVING.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio13952_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; written by a successful LOAD or EXPAND and
     * by setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because these are assigned on the worker thread in onHandleIntent and read on the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set by a CANCEL intent on the main thread; nothing shown clears it, so it stays true for
     * later intents handled by this instance, making LOAD report CANCELLED_LOADING and EXPAND
     * return early.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last value written by updateStatus; broadcasts copy its name into the STATUS
     * extra, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio13952_PlaylistManager() {
        super("Radio13952_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(final Context context, final String fileName) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // maxAgeMs > 0, so any readable saved copy counts as FRESH; omitting the extra would
        // instead give the 24-hour default.
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.action.LOAD", null, context, Radio13952_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the key was never written, for example before this service has
        // handled any intent; the stored value is an enum name written by putStatus.
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return res;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Common prefix of the action strings used for the intents and broadcasts in this class.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method below uses this instance, and the service lifecycle runs onCreate
        // before any intent reaches onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // the loader is not cancelled while saving
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is told to cancel whatever the status, so an EXPAND still in progress when
        // the service is destroyed is flagged too.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier LOAD or EXPAND; the worker checks these
        // flags once that step returns.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // cancel the loader
                if (playlistLoader != null) {
                    // Unlike onDestroy, this flags the loader even while a save is in progress.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Sets the in-memory field first, then persists it with a synchronous commit, so readStatus
     * from another component sees the new state as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS carries the value most recently set by updateStatus, so each caller sets the error
     * status first; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; createLoadIntent always sends 0, which
                // disables the age check.
                final long maxAgeMs = intent.getLongExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMs);
                    // Any of the three cancel signals wins, even when loadPlaylist returned a
                    // playlist; that playlist is then dropped and currentPlaylist is left
                    // unchanged.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist == null) {
                            // couldn't load
                            final Intent res = new Intent();
                            // STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist, or still LOADING when the loader reported failure
                            // without throwing.
                            res.setAction("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            res.addCategory(Intent.CATEGORY_DEFAULT);
                            res.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
                            res.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(res);
                        } else {
                            if (playlist != null) {
                                final Intent res = new Intent();
                                res.setAction("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                res.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so a receiver can fetch it
                                // at once through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                res.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", fileName);
                                res.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(res);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String channelId = playlist.id;
                    final Resources resources = getResources();

                    // Resource ids default to 0 when absent; they name the string arrays read
                    // below, which the expander combines with the current playlist.
                    final int fileResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
                    // An empty FILENAME turns saving off, but a missing one does not; savePlaylist
                    // then reports ERROR_SAVING even though the expansion itself succeeded.
                    final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist updatedPlaylist = null;
                    // Checked before any work is done; the early return leaves currentPlaylist
                    // untouched.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist == null || resources == null) {
                            // nothing to expand
                        } else {
                            // The expander starts from the current playlist's id and title, carries
                            // over its author, album, genre and image, then adds
                            // tracks from the four arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(fileResId);
                                final String[] titles = resources.getStringArray(titleResId);
                                final String[] descs = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.album = playlist.album;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                updatedPlaylist = playlistExpander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // This is checked after build because CANCEL may arrive from the main thread
                    // during expand.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, channelId);
                    } else {
                        if (updatedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (updatedPlaylist != null) {
                                final Intent res = new Intent();
                                res.setAction("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                res.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting, so a receiver of PLAYLIST_EXPANDED
                                // reads the expanded playlist from getCurrentPlaylist.
                                currentPlaylist = updatedPlaylist;
                                res.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);
                                broadcastManager.sendBroadcast(res);
                            }
                            if (saveAfterExpanding) {
                                // Saving runs in the same worker call, so status moves from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and
                                // PLAYLIST_SAVED arrives after PLAYLIST_EXPANDED.
                                savePlaylist(updatedPlaylist, fileName);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, channelId);
                        }
                    }
                } else {
                    // No current playlist, for example EXPAND sent before any successful LOAD, so
                    // the error broadcast carries neither a file name nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.action.CANCEL".equals(action)) {
                // already handled
            }
        }
    }

    /**
     * Shared by SAVE and by EXPAND with SAVE_AFTER_EXPANDING; a null playlist, or a null or empty
     * file name, fails before any loader is created.
     */
    private void savePlaylist(final Playlist updatedPlaylist, final String fileName) {
        if (updatedPlaylist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in the field so a CANCEL can flag it, while onDestroy leaves it alone because
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(updatedPlaylist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(final String fileName, final long maxAgeMs) {
        Playlist playlist = null;
        // Assigned to the field before loading so a CANCEL arriving meanwhile can flag it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so age is measured from when the request started, not from
                // when reading finished.
                final long now = System.currentTimeMillis();
                // load the file
                playlistLoader.load(this, fileName);
                // If the loader was cancelled or failed, status stays LOADING and null is
                // returned; onHandleIntent then tells a cancel apart by checking the loader again.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // With the 24-hour default, a copy saved 25 hours ago gives age 90000000 >
                    // 86400000, so STALE and null; a timestamp in the future gives a negative age,
                    // also STALE. With maxAgeMs 0 neither test runs.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        // the saved copy is too old
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // process the loaded data as a playlist
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before the general IOException because it is a subclass; a missing file
                // yields NOT_FOUND, and onHandleIntent then sends PLAYLIST_NOT_LOADED with that
                // status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}
