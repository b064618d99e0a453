/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. The intent's action selects load, expand, save or cancel, and
 * onHandleIntent handles these requests one at a time. onStartCommand catches cancel on the main
 * thread so it can flag work that is already running. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can read progress from
 * any ContextWrapper. The loaded or expanded playlist is kept in a static field, and expand and
 * save work on whatever it holds, so a load or setCurrentPlaylist must come first.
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

public class Shoutcastradio_1599840674_c75342a4d6_PlaylistManager extends IntentService {
  /**
   * Broadcast action to publish the current playlist
   */
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
  /**
   * Action to load playlist from file
   */
  private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
  /**
   * The playlist file name
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";

  /**
   * Holds the last value given to setStatus. broadcastError and the not-loaded broadcast send it
   * to say why a request failed, and onDestroy reads it on the main thread while the worker writes
   * it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives each service instance and stays reachable through
   * getCurrentPlaylist after the service stops.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by onStartCommand on the main thread and never reset, so it affects every later
   * request handled by this instance.
   */
  private volatile boolean cancelled;
  /**
   * Hold the operation in progress so that onStartCommand and onDestroy, on the main thread, can
   * cancel it. savePlaylist also reuses this field for its writer.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
  /**
   * When this extra is absent, a load defaults to 86400000 ms, which is 24 hours. createLoadIntent
   * sets it to 0 instead.
   */
  private static final String EXTRA_MAX_AGE = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  public Shoutcastradio_1599840674_c75342a4d6_PlaylistManager() {
    super("Shoutcastradio_1599840674_c75342a4d6_PlaylistManager");
  }

  /**
   * Create an intent to load a playlist from file, regardless of the file's age
   * @param context The context to use
   * @param filename The filename to load
   * @return The intent to use
   */
  static Intent createLoadIntent(Context context, String filename) {
    // The explicit component delivers the intent to this service, and the action routes it to the
    // load branch of onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599840674_c75342a4d6_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero makes loadPlaylist skip the age test, because it accepts any file when maxAgeMillis <=
    // 0.
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // While a save is running, the loader is not marked cancelled, so teardown does not interrupt
    // a write.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so it reaches a load or expansion
    // already running on the worker. The cancel intent is still queued through super, and
    // onHandleIntent does nothing with it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Asks the service to stop, which leads to onDestroy once the current request returns.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Load playlist from file
   * @param stream The name of the file to read from
   * @param maxAgeMillis The max age in milliseconds of the file. Only return a playlist if the file is younger than this;
   *                     zero or less disables the check.
   * @return The playlist
   */
  private Playlist loadPlaylist(String stream, long maxAgeMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The start time is captured before reading, so age is measured from the request and not
        // from the end of parsing.
        long start = System.currentTimeMillis();
        loader.load(this, stream);
        // If the loader was cancelled, or failed without throwing, no status is set here and the
        // caller's LOADING remains.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: a timestamp 1000 ms before start with a max age of 86400000 gives an age of
          // 1000, which is accepted. A timestamp after start gives a negative age and the file is
          // marked STALE, unless the check is disabled.
          long age = start - loader.timestamp;
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about a playlist that passed the age test.
            AudioService.onPlaylistLoaded(result);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught before its superclass IOException, so a missing file
        // reports NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Uses the same preferences name and "STATUS" key that putStatus writes. Until the first
    // write, this returns UNKNOWN.
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored text does not match any constant
        // name.
        result = PlaylistStatus.valueOf(s);
      }
    }
    return result;
  }

  /**
   * Every action and broadcast name starts with this string, so receivers must filter on prefix
   * plus suffix.
   */
  public static String getPrefix() {
    return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  private void savePlaylist(Playlist pl, String filename) {
    // A null playlist or a null or empty filename reports ERROR_SAVING without writing. The
    // filename in that broadcast may be null.
    if (pl == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Storing the writer in the field, with status already SAVING, is what makes onDestroy leave
      // it alone.
      loader = new Playlist.PlaylistLoader(pl);
      try {
        if (loader != null) {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        }
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * The field serves this instance and the preference serves other components.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    putStatus("STATUS", s);
  }

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226678.Shoutcastradio_1599840674_c75342a4d6.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(key, status.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows.
        // A receiver that calls getStatus therefore sees the new value.
        ed.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    // The status name tells receivers which step failed, such as ERROR_SAVING or
    // CANCELLED_LOADING. The filename and playlist id are added only when non-null.
    broadcast.setAction(getPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Intent broadcast;
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist pl = loadPlaylist(filename, maxAge);
          // Cancellation takes priority: even a playlist that loaded successfully is discarded and
          // reported as CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (pl != null) {
              if (pl != null) {
                broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on a successful, uncancelled load. The failure
                // branches leave the previous playlist in place.
                currentPlaylist = pl;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            } else {
              // Covers STALE, NOT_FOUND, ERROR_LOADING and a silent loader failure (status still
              // LOADING). The status extra tells them apart.
              broadcast = new Intent();
              broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy keeps expansion on one playlist even if setCurrentPlaylist replaces the
        // static during the request.
        Playlist source = currentPlaylist;
        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistId = source.id;
          // Callers must supply all four array ids. A missing extra leaves 0, and getStringArray
          // throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test when the flag is set, and savePlaylist then reports
          // ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expanded = null;
          // A cancel flagged before expansion starts ends the request here, and currentPlaylist is
          // left unchanged.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          } else if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander goes into the field before expand runs, so a cancel arriving
              // meanwhile can reach it.
              expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander exp = expander;
                // Tracks built from the resource arrays inherit these playlist settings
                exp.author = source.author;
                exp.imageUrl = source.imageUrl;
                exp.album = source.album;
                exp.genre = source.genre;
                expanded = exp.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander is reported as CANCELLED_EXPANDING even if it produced a
          // playlist, and that result is discarded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(source);
            if (expanded != null) {
              broadcast = new Intent();
              broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the static, so a later save or expand works on it.
              currentPlaylist = expanded;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first and then
            // SAVED or an error, while the status moves through SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVING is recorded before the checks, and savePlaylist then overwrites it with the
        // outcome.
        setStatus(PlaylistStatus.SAVING);
        Playlist pl = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(pl, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * These helpers read the stored status, so they report the last step recorded by any instance,
   * even one that has already stopped.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * True while a load or expansion has been recorded and no later status has replaced it.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * True while a save or expansion has been recorded. A save that follows an expansion passes
   * through both states.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}
