/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process listeners through LocalBroadcastManager. A load reads a
 * saved playlist, rejects it as stale when it is older than the requested maximum age, and
 * publishes it in the static shared playlist. An expand builds a new playlist from that shared one
 * plus four string-array resources, publishes the result and can then save it. Each step records
 * its PlaylistStatus both in a field and in private SharedPreferences, so the static status
 * helpers can query progress from any context. Cancel requests are handled in onStartCommand,
 * which sets flags that the worker checks around loading and expanding.
 */
package com.mivorio.dev241078.app226678;

import static com.mivorio.dev241078.app226678.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio14057_PlaylistManager extends IntentService {

    /**
     * Intent extra keys; the FILENAME, STATUS and PLAYLIST_ID keys are used both in incoming
     * requests and in the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file that holds the last status under the key "STATUS", written by writeStatus
     * and read by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev241078.app226678.Radio14057.PlaylistManager";

    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before those broadcasts go out.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so once set it affects every later LOAD and EXPAND in this instance.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander in use are kept in fields so onStartCommand and onDestroy can cancel
     * them from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistIO;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static handoff between requests: LOAD and EXPAND store their result here, EXPAND reads its
     * input from here and SAVE writes whatever it holds.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio14057_PlaylistManager() {
        super("Radio14057_PlaylistManager");
    }

    /**
     * Every action and broadcast name in this class is this prefix plus a suffix, such as
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getPrefix() {
        return "com.mivorio.dev241078.app226678.Radio14057.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; otherwise the stored name is turned back
     * into a constant with valueOf, so it must match a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String topStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(topStatus);
            }
        } else {
            s = PlaylistStatus.UNKNOWN;
        }
        return s;
    }

    /**
     * These checks read the persisted status rather than the field, so they need only a context
     * and no service instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * Creates an intent that starts this service to perform action LOAD. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class routes the intent to this service; a max age of 0 turns off
        // the staleness check in loadPlaylist, so a saved playlist of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio14057_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Used only when a LOAD intent carries no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours


    /**
     * A null playlist or empty filename gives ERROR_SAVING without touching storage; otherwise the
     * status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    
		setStatus(SAVING);
		// Storing the saver in playlistIO makes it visible to onDestroy, which leaves it unflagged
		// while the status is SAVING.
		playlistIO = new Playlist.PlaylistLoader(playlist);
		if (playlistIO == null) return;
		try {
			playlistIO.save(this, filename);
			setStatus(SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
		}
    }

    /**
     * Returns the playlist only after a successful load that passes the age check; otherwise
     * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged
     * when the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist t = null;

        playlistIO = new Playlist.PlaylistLoader();
        if (playlistIO == null) return t; // should never happen

        try {
            // The time is taken before load, so the age is measured against the moment the load
            // began.
            long now = System.currentTimeMillis();
            playlistIO.load(this, filename);
            if (playlistIO.isCancelled() || playlistIO.hasFailed()) return t;

            // a non-positive maximum age accepts a saved playlist of any age
            long age = now - playlistIO.timestamp;
            // With the 24-hour default, a file stamped 25 hours before now has age 90,000,000 >
            // 86,400,000 and is STALE; a negative age, from a timestamp later than now, is stale
            // too.
            if ((maxAgeMillisecs > 0) && ( (age < 0) || (age > maxAgeMillisecs) )) {
                setStatus(STALE);
                return t;
            }

            t = playlistIO.getPlaylist(this);
            setStatus(FRESH);
            // AudioService is told about the playlist here, before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(t);
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for a
            // missing file to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return t;
    }

    /**
     * Keeps the field and the stored value in step; commit writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatus("STATUS", s);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString(key, status.name());
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is flagged as cancelled unless the status is SAVING; a
        // running expander is cancelled in any case.
        if ((status != PlaylistStatus.SAVING) && (playlistIO != null) && (playlistIO.isPending() || playlistIO.isRunning())) {
            playlistIO.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the background thread and
     * notifies the Activity when this event has been processed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // An empty or missing filename ends the request with ERROR_LOADING before any
                // loader is created.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist t = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading, so a cancelled request reports CANCELLED_LOADING even
                // when loadPlaylist returned a playlist, and sharedPlaylist is left unchanged.
                if ((cancelled) || ((playlistIO != null) && (playlistIO.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (t != null) {
                    if (t != null) {
                        Intent in = new Intent();
                        in.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast is sent, so the id in the broadcast
                        // matches sharedPlaylist when listeners receive it.
                        sharedPlaylist = t;
                        in.putExtra(EXTRA_FILENAME, filename);
                        in.putExtra(EXTRA_PLAYLIST_ID, t.id);
                        broadcastManager.sendBroadcast(in);
                    }
                } else {
                    // The status sent is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader failed without throwing.
                    Intent in = new Intent();
                    in.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra(EXTRA_STATUS, status.name());
                    in.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(in);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist t = null;
                // Works on whatever sharedPlaylist holds now; with none, the request ends with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                Playlist loadedPlaylist = sharedPlaylist;
if (loadedPlaylist != null) {
  String playlistId = loadedPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than ""; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = (!"".equals(filename))
                        && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

// This check runs before the expander is built, so an earlier cancel stops the request without
// reading any resources.
if (cancelled) {
  
  setStatus(CANCELLED_EXPANDING);
  broadcastError(null, playlistId);
  return;
  
} else {

if (loadedPlaylist != null) {
  Resources r = getResources();
  
  if (r != null) { 
    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
  
    if (expander != null) {
      String[] files = r.getStringArray(filesResId);
      String[] titles = r.getStringArray(titlesResId);
      String[] descriptions = r.getStringArray(descriptionsResId);
      String[] trackTypes = r.getStringArray(trackTypesResId);

      
		// Shuffle, repeat, folder and expand mode are copied from the loaded playlist so the built
		// playlist keeps them.
		expander.shuffleMode = loadedPlaylist.shuffleMode;
		expander.repeatMode = loadedPlaylist.repeatMode;
		expander.assetPath = loadedPlaylist.folder;
		expander.expandMode = loadedPlaylist.expandMode;

if ((expander != null) && (loadedPlaylist != null)) {
  t = expander.expand(files, titles, descriptions, trackTypes).build();
}
      }
    }
  }
}   

                // Cancellation takes priority over a built result, so a playlist built by a
                // cancelled expander is discarded.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (t != null) {
                    setStatus(EXPANDED);
                    // AudioService receives the input playlist, while sharedPlaylist and the
                    // broadcast get the newly built one.
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (t != null) {
                        Intent in = new Intent();
                        in.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = t;
                        in.putExtra(EXTRA_PLAYLIST_ID, t.id);
                        broadcastManager.sendBroadcast(in);
                    }
                    // The save runs after the expanded broadcast, so listeners get
                    // PLAYLIST_EXPANDED first and PLAYLIST_SAVED or ERROR afterwards.
                    if (save) {
                        savePlaylist(t, filename);
                    }
                } else {

                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }
            } else {
              setStatus(ERROR_EXPANDING);
              broadcastError(null, null);
            }
            
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever sharedPlaylist holds when the request reaches the worker
                // thread.
                savePlaylist(Radio14057_PlaylistManager.getSharedPlaylist(), filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sends ERROR with the current status name; filename and playlist id are attached only when
     * non-null, so either may be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent in = new Intent();
        in.setAction(getPrefix() + "broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            in.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(in);
	}
	
    private void broadcastSaved(String filename) {
        Intent in = new Intent();
        in.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // The saved broadcast carries only the filename, never a playlist id.
        in.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(in);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIO != null) {
                    playlistIO.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation of any
                // loader or expander still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
