/*
 * An IntentService that loads a playlist from a file, expands the shared playlist from
 * string-array resources, and saves it back to a file, handling one queued request at a time on
 * its worker thread. Each step's status is written to private SharedPreferences, so other
 * components can query it through the static read helpers, and each outcome is announced by a
 * local broadcast. The static sharedPlaylist holds the last loaded or expanded playlist; expand
 * and save read it, so a load or setSharedPlaylist must come first. Cancel requests are caught in
 * onStartCommand on the main thread, where they flag cancellation and mark the running loader or
 * expander as cancelled.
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

public class Shoutcastradio_1599840280_fc8418206a_PlaylistManager extends IntentService
{

    /**
     * Returns a fixed prefix string that matches the start of the action and broadcast names
     * below.
     */
    public static String getExtraPrefix()
    {
        return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.";
    }

    public static final String ACTION_CANCEL_LOADING = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.action.LOAD";
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so senders must use
     * these constants rather than build keys from getExtraPrefix.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RESID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_EXPAND = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager.action.SAVE";
    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev241078.app226678.Shoutcastradio_1599840280_fc8418206a.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used as the load max age when the load intent carries
     * no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = (long)24 * 60 * 60 * 1000L;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * a later instance and other classes read it through getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read their EXTRA_STATUS
     * value from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only to true in onStartCommand and never reset, so one cancel marks every later request
     * handled by this instance as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Shoutcastradio_1599840280_fc8418206a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Shoutcastradio_1599840280_fc8418206a_PlaylistManager()
    {
        super("Shoutcastradio_1599840280_fc8418206a_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, loadTask holds the loader built by savePlaylist, so it is left uncancelled
        // and the write can finish.
        if (status != PlaylistStatus.SAVING)
        {
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers supply the playlist that a later expand or save request works on.
     */
    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * @param maxAgeMillisecs -- maximum age of stored playlist, in milliseconds. If 0, the age of the saved playlist is not taken into consideration.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
        // failed; in the last two cases status stays as the caller set it, usually LOADING.
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null)
        {

            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed())
                {
                    long savedPlaylistAge = now - loadTask.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 25 hours earlier, the age is
                    // 90,000,000, which is over the limit, so the status becomes STALE and null is
                    // returned; a negative age, meaning a future timestamp, counts as stale as
                    // well.
                    if (maxAgeMillisecs > 0 && (savedPlaylistAge < 0 || savedPlaylistAge > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sets
                        // sharedPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                }
            } catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean internalError = false;
        // A null playlist, a null filename or an empty filename all end in ERROR_SAVING and an
        // error broadcast, which may carry no filename.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader is stored in loadTask, where onStartCommand can reach it with a
            // cancel.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null)
            {
                try
                {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    internalError = true;
                }
            }
        } else
        {
            internalError = true;
        }
        if (internalError)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each error broadcast carries the current status name, so receivers can tell which step
     * failed; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field and then persists it; commit writes synchronously, so readStatus sees the
     * new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        saveStatus(STATUS, this.status = status);
    }

    private void saveStatus(String extra, PlaylistStatus status)
    {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME,
                                 Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(extra, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so the load, expand
     * and save branches never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // shows up in readStatus.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the 24-hour default, while createLoadIntent passes 0,
                // which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a successful load, so a playlist loaded just before a
                    // cancel is dropped and CANCELLED_LOADING is broadcast.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is set before the broadcast, so receivers can fetch it at
                        // once through getSharedPlaylist.
                        sharedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver why no playlist came back, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = sharedPlaylist;
                String playlistId = playlist != null ? playlist.id : null;
                if (playlist != null)
                {
                    // A missing resource-id extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false, so the
                    // save step is still attempted and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist != null ? playlist.id : null);
                        return;
                    } else if (playlist != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // The expander is built from the source playlist's id and title, and
                            // the remaining metadata is copied onto it before expanding.
                            expandTask = new Playlist.PlaylistExpander(playlist.id,
                                                                       playlist.title);
                            if (expandTask != null)
                            {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expandTask.description = playlist.description;
                                expandTask.imageUrl = playlist.imageUrl;
                                expandTask.author = playlist.author;
                                expandTask.assetPath = playlist.folder;
                                expandedPlaylist =
                                expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's own cancel flag is checked before the result, so a cancel
                    // during expansion gives CANCELLED_EXPANDING even if a playlist was built.
                    if (expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, and
                        // sharedPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers read the new version.
                            sharedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread right after the expand, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again for a valid request; for an invalid one this
                // SAVING is soon replaced by ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_LOADING.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel reaches tasks that the worker is still running; the
     * cancel intent still goes to super and is queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOADING.equals(action))
            {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // Stopping the service leads to onDestroy, which cancels any expander that is
                // still pending or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
