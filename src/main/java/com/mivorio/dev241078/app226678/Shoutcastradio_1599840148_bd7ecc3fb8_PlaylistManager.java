/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through in-process local broadcasts. Callers send LOAD, EXPAND or SAVE intents, and
 * IntentService hands them one at a time to onHandleIntent on a single worker thread. LOAD reads a
 * stored playlist and puts it in the static currentPlaylist. EXPAND rebuilds that playlist from
 * four string-array resources, and SAVE writes it out, so EXPAND and SAVE depend on an earlier
 * LOAD or setCurrentPlaylist. Every status change is mirrored into shared preferences so the
 * static readStatus helpers can report progress without a service instance, and CANCEL is acted on
 * in onStartCommand on the main thread.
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

public class Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager extends IntentService
{
    /**
     * Prefix for the action strings and, through BROADCAST_BASE, for the broadcast actions too, so
     * receivers can use getActionPrefix to match anything this service sends.
     */
    private static final String ACTION_BASE =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // The current status is stored in shared preferences,
    // where the static methods below read it back

    private static final String PREFS_NAME =
        "com.mivorio.dev241078.app226678.Shoutcastradio_1599840148_bd7ecc3fb8.PlaylistManager";

    public static String getActionPrefix()
    {
        return ACTION_BASE;
    }

    /**
     * Extras use their own prefix, separate from ACTION_BASE, and the same keys serve both request
     * intents and outgoing broadcasts.
     */
    private static final String STRING_EXTRA_BASE = "com.mivorio.dev241078.app226678.PlaylistManager.extra.";
    static final String STRING_EXTRA_FILENAME = STRING_EXTRA_BASE + "FILENAME";
    static final String STRING_EXTRA_STATUS = STRING_EXTRA_BASE + "STATUS";

    /**
     * Maximum age of a stored playlist for LOAD; zero or negative turns the age check off, and a
     * missing extra means one day.
     */
    static final String LONG_EXTRA_MAX_AGE_MILLISECS =
            STRING_EXTRA_BASE + "MAX_AGE_MILLISECS";

    static final String INT_EXTRA_FILES_RES_ID =
            STRING_EXTRA_BASE + "FILES_RES_ID";
    private static final String INT_EXTRA_TITLES_RES_ID =
            STRING_EXTRA_BASE + "TITLES_RES_ID";
    private static final String INT_EXTRA_DESCRIPTIONS_RES_ID =
            STRING_EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String INT_EXTRA_TRACK_TYPES_RES_ID =
            STRING_EXTRA_BASE + "TRACK_TYPES_RES_ID";

    static final String BOOL_EXTRA_SAVE_AFTER_EXPANDING =
            STRING_EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    static final String STRING_EXTRA_PLAYLIST_ID =
            STRING_EXTRA_BASE + "PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance for as long as the process lives; LOAD and
     * EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status; broadcastError reads it for the STATUS extra, so
     * setStatus must run before each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager()
    {
        super("Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager");
    }

    /**
     * Puts zero as the maximum age, which makes loadPlaylist accept a stored copy however old it
     * is.
     */
    static Intent buildLoadIntent(Context context, String playlistName)
    {
        Intent intent = new Intent(
                Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.ACTION_LOAD, null,
                context, Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.class);
        intent.putExtra(
                Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.STRING_EXTRA_FILENAME, 
                playlistName);
        intent.putExtra(
                Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.LONG_EXTRA_MAX_AGE_MILLISECS, 
                (long)0);
        return intent;
    }


    /**
     * Returns the loaded playlist only when the load neither throws, is cancelled nor fails, and
     * the data is young enough; otherwise returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so age is measured from when the request
                // started.
                long tNow = System.currentTimeMillis();
                loader.load(
                        this,
                        playlistName
                );
                // A cancelled load, or one that fails without throwing, sets no status here, so
                // status stays LOADING from onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = tNow - loader.timestamp;
                    // Example with the one-day default of 86400000: a timestamp two hours old
                    // gives age 7200000, which is within the limit, so FRESH. A timestamp later
                    // than tNow gives a negative age and counts as STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0L && age <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the LOADED broadcast goes out from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when nothing was stored yet; valueOf would throw
     * IllegalArgumentException on a name that is not a PlaylistStatus constant, but saveStatus
     * only ever writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Plain static access with no locking; the worker thread sets it and other threads may read
     * it.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(
            Playlist playlist,
            String playlistName)
    {
        // A null playlist, a null name or an empty name all skip saving and end in ERROR_SAVING
        // with an error broadcast.
        boolean ok = playlist != null && playlistName != null && !("".equals(playlistName));
        if (ok)
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, playlistName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistName);
                }
                catch (IOException e)
                {
                    // Any IOException, including FileNotFoundException, clears ok, so the block
                    // below records ERROR_SAVING and broadcasts the error.
                    e.printStackTrace();
                    ok = false;
                }
            }
            else
                return;
        } //if (ok)
        if (!ok)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName, null);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, so every broadcast from onHandleIntent has a
        // broadcaster to use.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here one at a time on the worker thread, in the order they were started,
        // so a LOAD queued behind an EXPAND waits for it to finish.
        if (intent != null)
        {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String playlistName = intent.getStringExtra(STRING_EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(
                        LONG_EXTRA_MAX_AGE_MILLISECS, 
                        86400000L);
                playlist = null;
                // A missing or empty filename fails at once with ERROR_LOADING and never touches
                // the loader.
                if (playlistName != null && !("".equals(playlistName)))
                    playlist = loadPlaylist(playlistName, maxAgeMilliSecs);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                    return;
                }
                // The cancel flags are set on the main thread by onStartCommand while the load
                // runs, so they are checked only after loadPlaylist returns, and a cancelled load
                // reports CANCELLED_LOADING whatever it produced.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistName, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so a receiver calling getCurrentPlaylist sees
                        // the new playlist.
                        setCurrentPlaylist(playlist);
                        playlistLoadedIntent.putExtra(STRING_EXTRA_FILENAME, playlistName);
                        playlistLoadedIntent.putExtra(STRING_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    }
                }
                else
                {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING when the loader failed without throwing.
                    playlistNotLoadedIntent.putExtra(STRING_EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(STRING_EXTRA_FILENAME, playlistName);
                    broadcaster.sendBroadcast(playlistNotLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                boolean ok = false;
                // Expansion works on the playlist held in the static field, so without an earlier
                // load it ends with ERROR_EXPANDING.
                playlist = currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String playlistName = null;
                if (playlist != null)
                {
                    ok = true;
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    filesResId = intent.getIntExtra(INT_EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(INT_EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(INT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(INT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistName = intent.getStringExtra(STRING_EXTRA_FILENAME);
                    // The save flag is read unless the filename is exactly the empty string.
                    if (!(("".equals(playlistName))))
                        saveAfterExpanding = intent.getBooleanExtra(
                                BOOL_EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (!ok)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A cancel that arrived before expansion began stops here; the error broadcast
                // carries the playlist id but no filename.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                }
                else if (ok && playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander takes id and title from the source playlist; author, image,
                        // album and genre are copied onto it before expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null)
                        {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.album = playlist.album;
                            expander.genre = playlist.genre;
                            // Track metadata comes from the four arrays. Author, image, album
                            // and genre are copied from the source playlist first.
                            playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }
                else
                    playlist = null;
                // The expander's own cancel flag is checked after expand returns; a null expander
                // means none was created on this path, which counts as not cancelled.
                if (expander == null || !expander.isCancelled())
                {
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null)
                        {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so receivers read the expanded version.
                            setCurrentPlaylist(playlist);
                            playlistExpandedIntent.putExtra(STRING_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving moves status on to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED is not the final persisted status on this path.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, playlistName);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds when this intent reaches the front of the
                // queue, under the filename from the intent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(STRING_EXTRA_FILENAME)
                );
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            } //if (ACTION_CANCEL)
        } //if (intent != null)
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // work already in progress instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            // The loader state is set directly; loader.isCancelled, checked in onHandleIntent,
            // reads it.
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service, and IntentService's onDestroy quits its worker looper, so
            // intents still queued are not handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId); 
    }

    @Override      
    public void onDestroy()
    {
        // Cancel any unfinished loading or expanding
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            // Only a pending or running load is marked cancelled; a finished loader is left as it
            // is.
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Updates the in-memory status and the persisted copy together so instance code and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String playlistName)
    {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(STRING_EXTRA_FILENAME, playlistName);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String playlistName, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STRING_EXTRA_STATUS, status.name());
        if (playlistName != null)
            errorIntent.putExtra(STRING_EXTRA_FILENAME, playlistName);
        if (playlistId != null)
            errorIntent.putExtra(STRING_EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(
                Shoutcastradio_1599840148_bd7ecc3fb8_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
