/*
 * An IntentService that loads a playlist from a file, expands it from resource string arrays and
 * saves it back, reporting each outcome through local broadcasts. Each step also writes its status
 * name to shared preferences, and the static helpers read it back so other components can check
 * progress. Queued intents run one at a time on the worker thread in onHandleIntent. A cancel
 * intent is handled at once in onStartCommand on the main thread, which flags the running loader
 * or expander. Expand and save both work on the static current playlist, so until a load or expand
 * succeeds they only report errors.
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

public class Shoutcastradio_1599840838_4c22f91323_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and callers. A successful load or expand replaces it, expand and
     * save read it, and setCurrentPlaylist lets other code swap it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Assigned in onCreate. Every broadcast goes through it, so it must not be used before the
     * service is created.
     */
    private LocalBroadcastManager broadcaster;

    // store the loader in case it needs to be cancelled
    private volatile Playlist.PlaylistLoader loader;

    // store the builder in case it needs to be cancelled
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false, so once set it stays set for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status. It starts as UNKNOWN for each new instance, while the
     * stored preference keeps the value from earlier runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Shoutcastradio_1599840838_4c22f91323_PlaylistManager() {
        super("Shoutcastradio_1599840838_4c22f91323_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 satisfies the maxAge <= 0
     * test in loadPlaylist, so the age check is skipped entirely.
     */
    static Intent createLoadIntent(Context ctx, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Shoutcastradio_1599840838_4c22f91323_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // always load, no matter how old the file is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The loader goes into a field so that onStartCommand and onDestroy can cancel it. Null comes
     * back on cancel, failure, stale data, a missing file or an I/O error. Only the last three set
     * a status here; on cancel or failure the status stays LOADING. Example: with maxAge
     * 86,400,000 and a timestamp two hours before now, age is 7,200,000, which is in range, so the
     * result is FRESH. A timestamp later than now gives a negative age and therefore STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began, not when it
                // ended.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
                        // load and parse
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the result in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private static final String ACTION_LOAD =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // if playlist id is available
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PREFIX =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.";

    private static final String BROADCAST_PREFIX =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Tells receivers which file was written once the save succeeded.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed and why. The file
     * name and playlist id are attached only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private static final String PREFS =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Uses commit, which writes synchronously, so the stored status is already updated when the
     * next step runs.
     */
    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A missing key gives UNKNOWN. A stored string that is not an enum constant name would make
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus (ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String stat = prefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(stat);
            }
        }
        return status;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus stat = getStatus (ctx);
        return (stat == PlaylistStatus.LOADING)
                || (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus stat = getStatus (ctx);
        return (stat == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus stat = getStatus (ctx);
        return (stat == PlaylistStatus.SAVING)
                || (stat == PlaylistStatus.EXPANDING);
    }
    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader in use for a save is left running. Otherwise it is cancelled by setting its state
     * directly. An expander that is pending or running is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null)
                    && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((builder != null) &&
                (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default: 24 hrs
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            if (filename != null && !"".equals(filename)) {
                final Playlist result = loadPlaylist(filename, maxAge);
                // This covers the flag set by onStartCommand, a cancelled loader, or a cancelled
                // expander. The builder field keeps the expander from an earlier EXPAND in this
                // instance, so that one can still trigger this branch.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((builder != null) && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result != null) {
                    if (result != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast so that receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = result;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Result is null
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It is still
                    // LOADING if the loader failed without throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else {
                // error on invalid filename
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // need to get the playlist
            Playlist current = currentPlaylist;
            if (current != null) {
                final String playlistId = current.id;
                // An absent extra gives 0, which is not a valid resource id, so callers must
                // supply all four array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty-string test. With the flag set, savePlaylist
                // then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                // A cancel that arrived before this intent ran stops the expansion here, before
                // any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title, and its
                        // metadata is copied below, so the expanded playlist keeps the same
                        // identity.
                        builder = new Playlist.PlaylistExpander(current.id, current.title);
                        if (builder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            builder.description = current.description;
                            builder.author = current.author;
                            builder.imageUrl = current.imageUrl;
                            builder.copyright = current.copyright;

                            // The four arrays are passed side by side to expand, then build
                            // produces the new playlist.
                            result = builder
                                    .expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist, and currentPlaylist is
                    // switched to the expanded result just after.
                    AudioService.onPlaylistExpanded(current);

                    if (result != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = result;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the expanded broadcast, and its SAVING, SAVED or
                    // ERROR_SAVING status overwrites EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    // Result is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // error on invalid playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the static current playlist is at this moment. savePlaylist sets
            // SAVING again itself and reports ERROR_SAVING if the playlist is null.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent would wait behind the work in progress. That is why cancellation is
            // done here. The intent is still passed to super and queued, and onHandleIntent then
            // ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREFS_STATUS, status);
    }

    /**
     * The loader field is replaced with one that wraps the playlist, so a cancel or onDestroy
     * during the save acts on this loader. A null playlist, a null or empty file name, or an
     * IOException each end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist result, String filename) {
        // save the playlist
        if (result != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(result);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared error path below, which runs only when the save
                // did not complete.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // error if the save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
