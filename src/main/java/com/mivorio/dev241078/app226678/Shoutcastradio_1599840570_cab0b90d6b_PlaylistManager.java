/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around one shared in-memory playlist that load and expand replace and save writes out. Each step
 * goes through setStatus, which keeps the status both in a field and in shared preferences, so
 * other components can poll it through readStatus and the is-helpers. Results go out as local
 * broadcasts: loaded, not loaded, expanded, saved, or an error that carries the status name. A
 * cancel request is caught in onStartCommand on the main thread. There it sets a flag and marks
 * the current loader and expander cancelled, and the worker thread checks these after its current
 * step. AudioService is told when a load or an expand succeeds.
 */
package com.mivorio.dev241078.app226678;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance and by static callers. LOAD and EXPAND replace it on success, SAVE
   * writes it out, and setLoadedPlaylist lets other code set it directly.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread, hence
   * volatile. Nothing here resets it, so it stays set for the rest of this service instance.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Replaced for each expand, and kept in a field so onStartCommand and onDestroy can cancel it
   * from the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Replaced by each load and by each save, so a cancel reaches whichever of the two ran last.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the last status passed to setStatus. Broadcasts take their status name from this field,
   * not from preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager()
  {
    super("Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request for the given file. The max age of 0 turns off the staleness check in
   * loadPlaylist, while a LOAD intent without that extra gets the one-day default in
   * onHandleIntent.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.action.LOAD", null, paramContext, Shoutcastradio_1599840570_cab0b90d6b_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the copy is stale, missing or unreadable, or when load leaves the loader
   * cancelled or failed. The status records which case it was. Only a successful read notifies
   * AudioService.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // Stored in the field before loading starts, so a CANCEL that arrives during the load can mark
    // this loader cancelled.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before load runs, so the age is measured from when the request
        // started.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms, which
          // passes a max age of 86,400,000.
          long l2 = l1 - this.loader.timestamp;
          // a positive max age rejects copies older than it or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        // A loader that ended cancelled or failed without throwing returns null here and leaves
        // the status unchanged, so a failed read still shows the caller's LOADING.
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads the status that putStatus stored in the shared preferences file and gives UNKNOWN when
   * none has been stored yet. It needs only a context, not a running service.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * Writes the playlist through a loader built around it. A null playlist or a null or empty
   * filename goes straight to ERROR_SAVING, and so does an IOException. Only a successful save
   * sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored while the status is SAVING, which onDestroy checks so that it leaves a save in
      // progress alone.
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // The error broadcast carries the filename, which may be null or empty here.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Keeps the field and the stored preference in step. Callers of readStatus see only what passes
   * through here.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  /**
   * Prefix of every action and broadcast name here. The extra keys use a shorter prefix and do not
   * start with it.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.";
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading too, so a caller waiting on isLoading also waits for an expansion.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING counts here as well, since an expand can end with a save.
   */
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here, before onHandleIntent runs, because every result is sent through it.
    this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running save is left alone. A pending or running load is marked cancelled by setting its
    // state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str = paramIntent.getAction();
    if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.action.LOAD".equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String str2 = paramIntent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
      // Without the extra the max age is 86,400,000 ms, one day. createLoadIntent always passes 0,
      // which turns the check off.
      long l = paramIntent.getLongExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str2 == null) || ("".equals(str2)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str2, l);
      // A cancel from onStartCommand, or a cancelled loader, or a cancelled expander, reports
      // CANCELLED_LOADING even when a playlist was read.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str2, null);
        return;
      }
      // The playlist becomes the shared loadedPlaylist only here, after the cancel checks have
      // passed.
      if (localPlaylist != null)
      {
        if (localPlaylist != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          loadedPlaylist = localPlaylist;
          localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", str2);
          localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.localBroadcastManager.sendBroadcast(localIntent);
        }
        return;
      }
      // Reached when loadPlaylist returned null. The status sent is STALE, NOT_FOUND or
      // ERROR_LOADING, or still LOADING if the loader failed without throwing.
      Intent localIntent = new Intent();
      localIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", this.status.name());
      localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", str2);
      this.localBroadcastManager.sendBroadcast(localIntent);
      return;
    }
    if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.action.EXPAND".equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the shared playlist from an earlier load or from setLoadedPlaylist, not
      // on a file.
      Playlist localPlaylist = loadedPlaylist;
      if (localPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str1 = localPlaylist.id;
      // Each id names a string array resource. The four arrays are passed to expand in the order
      // these ids are read.
      int i2 = paramIntent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", 0);
      int i3 = paramIntent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", 0);
      int i4 = paramIntent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int i5 = paramIntent.getIntExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str2 = paramIntent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME");
      boolean bool = false;
      // Saving after the expansion needs the flag and a filename that is not empty. A missing
      // filename still passes this test and then fails in savePlaylist with ERROR_SAVING.
      if ((!"".equals(str2)) && (paramIntent.getBooleanExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        bool = true;
      }
      Playlist localExpanded = null;
      // An earlier CANCEL stops the request here, before any resource is read.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist.id);
        return;
      }
      else if (localPlaylist != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i2);
            String[] arrayOfString2 = localResources.getStringArray(i3);
            String[] arrayOfString3 = localResources.getStringArray(i4);
            String[] arrayOfString4 = localResources.getStringArray(i5);
            // The expander takes over the loaded playlist's author, album, genre and image before
            // expand receives the four resource arrays.
            this.expander.author = localPlaylist.author;
            this.expander.album = localPlaylist.album;
            this.expander.genre = localPlaylist.genre;
            this.expander.imageUrl = localPlaylist.imageUrl;
            localExpanded = this.expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      // A cancel that arrived during expand wins over any playlist that was built.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str1);
        return;
      }
      if (localExpanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist);
        if (localExpanded != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist replaces the shared one, so a later SAVE writes the expanded
          // form.
          loadedPlaylist = localExpanded;
          localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
          this.localBroadcastManager.sendBroadcast(localIntent);
        }
        if (bool) {
          // Saves the expanded playlist only after the expanded broadcast has gone out.
          savePlaylist(localExpanded, str2);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str1);
      }
      return;
    }
    if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.action.SAVE".equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is currently shared. If none is loaded, savePlaylist reports
      // ERROR_SAVING.
      savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.action.CANCEL".equals(str);
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // cancelling is handled here, before the request queue reaches onHandleIntent
    if ((paramIntent != null) && ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // The loader is stopped by setting its state, and the expander through cancel. Both are read
      // on the worker thread.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // Every intent, a CANCEL included, is still handed to super.onStartCommand.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    // Mode 0 is MODE_PRIVATE. commit writes synchronously, so a readStatus call made right after
    // this sees the new value.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", paramString);
    this.localBroadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * Every error broadcast carries the current status name. The filename and the playlist id are
   * added only when they are not null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840570_cab0b90d6b.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.localBroadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * Lets other code supply the playlist that EXPAND and SAVE act on.
   */
  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }
}
