package com.mivorio.dev241078.app226678;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own play, pause and stop buttons through View.OnClickListener, and to row clicks
 * and row context menus through the two PlaylistAdapter listener interfaces, which setupAdapter
 * registers by passing this activity to the adapter.
 */
public class Shoutcastradio_1599840429_a2c75f608d extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned as the analytics activity type, and lowercased by getEventName into the event name,
     * so "Radio" becomes "radio_event".
     */
    private static final String EVENT_PREFIX = "Radio";

    /**
     * Name of the shared preferences file opened by getPrefs; it holds the shuffle and repeat mode
     * names and is separate from the activity's own preferences that saveListPosition and
     * restoreListPosition use.
     */
    private static final String PREFS_NAME =
        "com.mivorio.dev241078.app226678.AudioActivity";
    /**
     * Keys in the activity's own preferences (getPreferences) written by saveListPosition; within
     * this class only LIST_INDEX is read back, by restoreListPosition, which scrolls to that row.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Both keys live in the PREFS_NAME file and store enum names: KEY_PLAYLIST_MODE holds a
     * Playlist.ShuffleMode name that getShuffleMode parses with valueOf, and KEY_REPEAT_MODE holds
     * the Playlist.RepeatMode name written by updateRepeatMode.
     */
    public static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Each value serves twice: as the request code given to ActivityCompat.requestPermissions and
     * as the key that setRingtoneWithPermission and onRequestPermissionsResult map to a
     * RingtoneManager type (1 to ringtone, 2 to notification, 3 to alarm).
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each once, and onPrepareDialog fills the
     * info dialog or starts the info fetch each time showDialog is called with the id.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_TRACK_DOWNLOAD_IN_PROGRESS = 3;

    /**
     * Written to audioService.playerType and to EXTRA_PLAYER_TYPE at every hand-off in this class,
     * so the service is always told to use the same player type for this screen.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * File name sent as EXTRA_FILENAME with every load, expand and save request to the playlist
     * manager, and used by createLoadIntent for the throttled-play path, so all of them address
     * one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1599840429_a2c75f608d_playlist.json";
    /**
     * Asset path given to PlaylistExpander.assetPath both in onCreate and in expandPlaylist, so
     * both ways of building the playlist point at the same asset location.
     */
    private static final String PLAYLIST_FILE_NAME = "Shoutcastradio_1599840429_a2c75f608d/radio_playlist_39";

    // Context menu
    protected static final int CM_RINGTONE = 1;
    /**
     * Context menu ids are group ids: onCreateItemContextMenu adds each entry with its group set
     * to one of these values and its item id set to the row position, and onContextItemSelected
     * switches on the group and reads the position back from the item id. Only the track info,
     * ringtone, notification, alarm and share groups are added here; the rest are still handled
     * when selected.
     */
    protected static final int CM_NOTIFICATION_SOUND = 2;
    protected static final int CM_ALARM_SOUND = 3;
    protected static final int CM_SHARE = 4;
    protected static final int CM_TRACK_INFO = 6;
    protected static final int CM_PLAY = 14;
    protected static final int CM_PLAY_2 = 15;
    protected static final int CM_PAUSE = 16;
    protected static final int CM_STOP = 17;
    protected static final int CM_REMOVE = 18;
    protected static final int CM_PLAY_THROTTLED = 11;
    protected static final int CM_DOWNLOAD = 12;
    protected static final int CM_CANCEL_DOWNLOAD = 13;
    protected static final int CM_DELETE_DOWNLOAD = 19;

    // Extras for service communication
    public static final String EXTRA_TRACK_INDEX =
            "com.mivorio.dev241078.app226678.extra.TRACK_INDEX";
    /**
     * Extras attached to intents for the audio and cache services; EXTRA_PLAYER_TYPE carries
     * PLAYER_TYPE_STREAM on the bind intent in onStart, on the play button intent and on the
     * throttled-play intent.
     */
    public static final String EXTRA_PLAYER_TYPE =
            "com.mivorio.dev241078.app226678.extra.PLAYER_TYPE";
    /**
     * The playlist id, manager action prefix and a PendingIntent wrapping the manager's load
     * intent travel together on the throttled-play intent, so the audio service gets what it needs
     * to reach this playlist on its own later.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev241078.app226678.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE =
            "com.mivorio.dev241078.app226678.extra.TITLE";
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev241078.app226678.extra.FROM_URI";
    /**
     * AUTOPLAY tells the cache service whether to play after downloading, and AUTOPLAY_INTENT
     * carries the PendingIntent it fires for that; CM_DOWNLOAD sends AUTOPLAY false with no
     * intent.
     */
    public static final String EXTRA_AUTOPLAY =
            "com.mivorio.dev241078.app226678.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT";
    /**
     * STATE must hold an AudioService.PlaybackState name, because AudioServiceReceiver parses it
     * with valueOf; SEEK_POSITION is read with a default of 0 when a POSITION_CHANGED broadcast
     * lacks it.
     */
    public static final String EXTRA_STATE =
            "com.mivorio.dev241078.app226678.extra.STATE";
    public static final String EXTRA_SEEK_POSITION =
            "com.mivorio.dev241078.app226678.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT =
            "com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE";

    /**
     * START is the action on the bind intent in onStart; PLAY is wrapped in the throttled-play
     * PendingIntent; the two cache actions are sent as service intents only when the cache service
     * is not bound and its methods cannot be called directly.
     */
    private static final String ACTION_AUDIO_START = "com.mivorio.dev241078.app226678.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev241078.app226678.audio.action.PLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev241078.app226678.AudioCache.action.DELETE";

    /**
     * Local broadcasts from the audio service that AudioServiceReceiver handles; onStart registers
     * all five on one filter.
     */
    private static final String STATE_CHANGED_ACTION = "com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "com.mivorio.dev241078.app226678.broadcast.ERROR";

    /**
     * Actions and extras shared with SetRingtoneService: setRingtone fills the three extras, and
     * SetRingtoneReceiver is registered in onStart for the two actions.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE";

    /**
     * The three actions are requests to the playlist manager service; the five broadcasts after
     * them are its replies, which PlaylistManagerReceiver handles.
     */
    private static final String ACTION_PLAYLIST_LOAD =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR =
            "com.mivorio.dev241078.app226678.Shoutcastradio_1599840429_a2c75f608d.PlaylistManager.broadcast.ERROR";

    /**
     * Extras of playlist manager requests: FILENAME goes on load, expand and save; MAX_AGE only on
     * load; the four resource ids and SAVE_AFTER_EXPANDING only on expand; STATUS is read from
     * error broadcasts as a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS";

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    private static boolean startupFlag = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    /**
     * Created in the cache service connection each time it connects and cancelled and cleared in
     * onStop, so at most one run is kept per start.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Null until onCreate builds it or a manager broadcast installs one; it may also be swapped
     * for the service's own playlist when the audio service connects and the two match.
     */
    protected Playlist playlist;
    /**
     * Set at the start of onCreate; onStart registers every receiver with it and onStop and
     * onDestroy unregister through it, so it must exist before onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheConnection adSession;

    /**
     * Holds the last toolbar color given to onToolbarSwatchReady other than -1; that color is
     * applied to the music controls background.
     */
    protected int toolbarColor;

    /**
     * Runs one reconcile pass over the playlist on a background thread and reports through a
     * Boolean whether any cache state was changed, so onPostExecute knows whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground and onPostExecute dereference it with
         * no null check.
         */
        Shoutcastradio_1599840429_a2c75f608d activity;

        @Override
        protected final void onCancelled()
        {

        }

        /**
         * With an audio service bound, each item is checked against the cache file on disk, queued
         * items may be downloaded, stale playing states are reset and the service's current item
         * gets its live state; without one, only the file checks run. Every change sets modified.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run; useCache off makes every complete item
                // count as missing its file, so all of them are marked incomplete.
                boolean useCache = CachePrefs.isCacheEnabled();
                boolean useDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The service's current item only counts when the service plays this same
                    // playlist; otherwise isCurrentItem is decided against AudioItem.empty()
                    // instead of the service's item.
                    boolean sameAsServicePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            sameAsServicePlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel from onStop stops the
                    // loop between items rather than mid item.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A complete item keeps that flag only if caching is on and its
                                // named file exists under getFilePath; an empty or null file name,
                                // or a missing file, clears it. Example: complete with fileName
                                // "a.dat" but no such file gives setComplete(uri, false).
                                if (cacheItem.complete)
                                {
                                    // Item is complete; check if complete file is available.
                                    if (!(useCache && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())))
                                    {
                                        activity.audioCacheService.setComplete(uri, false);
                                        modified = true;
                                    }
                                }
                                else
                                {
                                    // Item is not complete; check item state
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // A DOWNLOADED item that is not yet complete is promoted
                                        // to complete when its file exists and caching is on;
                                        // otherwise its state returns to NONE. Either way a change
                                        // is recorded.
                                        if (useCache && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        {
                                            activity.audioCacheService.setComplete(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }

                                // Taken from the cacheItem read at the top of this item; queued
                                // items are started only when auto-download is on, and live
                                // streams or non-downloadable items are never started.
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (useDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING state left over from an earlier
                                    // session is reset to STOPPED, except on the item the service
                                    // is playing right now for this playlist.
                                    if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && !(sameAsServicePlaylist && isCurrentItem))
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Runs even when the cache has no entry for the item: playing gives
                            // STREAMING or PLAYING depending on the service, paused gives PAUSED,
                            // and any other service state leaves the item as it is.
                            if (sameAsServicePlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service nothing is known about playback, so this pass
                    // repeats only the file-availability checks of the first branch and never
                    // starts downloads or touches playing states.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete)
                                {
                                    // Item is complete; check if complete file is available.
                                    if (!(useCache && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())))
                                    {
                                        activity.audioCacheService.setComplete(uri, false);
                                        modified = true;
                                    }
                                }
                                else
                                {
                                    // Item is not complete; check item state
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (useCache && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        {
                                            activity.audioCacheService.setComplete(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }

                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    // Playlist but no cache service
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // Boxed so onPostExecute can unbox it; false when there was no playlist or cache
            // service.
            return Boolean.valueOf(modified);
        }

        /**
         * Runs on the main thread, and redraws the whole list only when the run was not cancelled,
         * changed something and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object object)
        {
            boolean modified = ((Boolean)object).booleanValue();
            if (!isCancelled() && modified && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list and its layout manager; saveListPosition and restoreListPosition work through
     * layoutManager, and most paths call playlistView.getAdapter() without checking the view for
     * null.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, setupAdapter and the audio connection start track 0 once both a playlist and a
     * service exist; both clear it after acting. onCreate sets it to false.
     */
    private boolean autoExpandPending;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again if that item is
     * removed; startProgress and stopProgress only touch the item when it is present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    private boolean progressRunning; // True if progress icon should run when Refresh menu item is initialized.
    private boolean needRefreshAction; // Keep track of whether Refresh action is needed across orientation changes.
    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * between the manager path and the direct build, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;

    /**
     * Gate the context menu entries and their handlers: ringtone, notification and alarm start
     * false, so those entries are not added and their groups do nothing when selected;
     * shareMenuAllowed only governs the toolbar share action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Created with the activity, so it posts to the main thread's queue; dialog changes are posted
     * through it to run after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    // ==================================== Activity Methods ====================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // broadcastManager is set right after this call, before onStart can register receivers
        // with it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840429_a2c75f608d_activity_title);

        // Swaps the music_controls stub for the radio_controls layout; an inflated id of -1
        // (View.NO_ID) leaves the inflated root with the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            // If inflation returns nothing, the stub is hidden so no empty controls area is shown.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not set yet and wired to this activity's onClick; a
        // button absent from the layout is skipped, not an error.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; this line and later getAdapter calls assume the
        // view exists.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 means no station index chosen yet; the default index from StationNames is later used
        // by the share actions to name the station.
        if (defaultColor == -1)
        {
            defaultColor = StationNames.getDefaultIndex(this);
        }

        // Restore state
        boolean pendingTrackInfo = false;
        // Reads back the same keys onSaveInstanceState writes; absent strings come back null and
        // the scroll offset defaults to 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrackItem means an info fetch was under way; it makes the load below
            // demand a fresh playlist, as does an open info dialog.
            if (pendingTrackItem != null)
            {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is pushed back into the title view so the status line survives a
            // restart of the activity.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These flags describe the refresh spinner and its menu item across recreation;
            // onCreateOptionsMenu uses them once the menu exists.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Row index to play once both the adapter and the audio service are ready; -1 means no
            // autoplay. setupAdapter and the service connection each consume it and reset it to
            // -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is already loading, a result broadcast will install the playlist, so
        // nothing is built here; otherwise this activity starts the work.
        autoExpandPending = false;
        if (!Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599840429_a2c75f608d_track_types,
                    R.array.Shoutcastradio_1599840429_a2c75f608d_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Try to load previously saved playlist.
                long duration = showingTrackInfo || pendingTrackInfo? 0: 24 * 60 * 60 * 1000;
                startPlaylistLoad(duration);
            }
            else
            {
                // A non-expandable playlist is built at once from the four resource arrays and
                // attached to the list, with repeat off and the stored shuffle mode.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = PLAYLIST_FILE_NAME;
                builder = builder.fromResources(this,
                        R.array.Shoutcastradio_1599840429_a2c75f608d_track_files,
                        R.array.Shoutcastradio_1599840429_a2c75f608d_track_titles,
                        R.array.Shoutcastradio_1599840429_a2c75f608d_track_descriptions,
                        R.array.Shoutcastradio_1599840429_a2c75f608d_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The same id is used when expandPlaylist builds its playlist, so both ways of
                // creating the playlist carry the class name as id.
                builder.id = getClass().getName();

                playlist = builder.build();
                setupAdapter();
            }
        }
        else
        {
            // After recreation the expandable and refresh flags come from saved state; only on a
            // fresh start are they worked out again from the resource arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599840429_a2c75f608d_track_types,
                        R.array.Shoutcastradio_1599840429_a2c75f608d_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is running, the spinner is started; before the menu exists
            // startProgress only records progressRunning for onCreateOptionsMenu.
            if (Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same container is filled again by onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color for the controls; onToolbarSwatchReady calls
        // this again with a concrete color.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when sharing is allowed, and
        // removed from the menu otherwise.
        if (shareMenuAllowed)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; if startProgress ran before
        // the menu existed, progressRunning is true and the spinner starts now on the new item.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
            {
                startProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Repeat choices act only with a playlist; with none they break out and the item goes
            // on to the base class.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    updateRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    updateRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    updateRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }

            // Shuffle choices do not need a playlist, since updateShuffleMode copes with null;
            // they break instead of returning, so the base class also sees the item.
            case R.id.shuffle_mode_off:
            {
                updateShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                updateShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Always answers with the no-current-track toast and consumes the item.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            // The scroll position is saved first so that setupAdapter can restore it when the
            // expanded playlist arrives; expandPlaylist also starts the spinner.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            // Sends the service's own stop action as a service intent; with no bound service the
            // item is still consumed.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                return true;
            }

            case R.id.share:
            {
                // Share text prefers the service's track title, skipping the no-track placeholder,
                // and adds the item URI when the item is remote. Without a service track it
                // uses the playlist's current item. The station name is the last resort.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += item2.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            AudioItem item2 = playlist.getCurrentItem();
                            text = getTrackLabel(item2);
                        }
                    }
                }

                if (text.length() == 0)
                {
                    String stationName = StationNames.getName(this, defaultColor);
                    text = getString(R.string.listening_to, stationName);
                }

                // Shares plain text with Intent.ACTION_SEND, started directly without a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back; pendingTrackItem is stored only when present, so
     * onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog's scroll view only while the info dialog
        // is showing; otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags let the refresh item and spinner be rebuilt in the same state after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the stored request
     * through setRingtoneWithPermission, which may still ask for storage permission; a refusal
     * drops the request. The base class always sees the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
                {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code names the sound type, and pendingRingtoneType carries the row position that
     * the context menu passed along, which setRingtone uses as its index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_RINGTONE:
            {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read from PodcastPreferences on each start and kept in playerMode.
        playerMode = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first is still connecting; onStop
        // clears both flags so the next start binds again.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start without a flag check; onStop unbinds it only
        // once cacheBound has been set by the connection.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop clears the
        // fields, so receivers are not registered twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver may have survived onStop while no playlist existed; the null check
        // then keeps it from being registered a second time.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the audio service is bound and on this playlist; the service
        // connection calls it again when it connects.
        refreshPlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Saves the first fully visible row and player state every time the screen leaves the
        // foreground.
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist the ad is refreshed and the manager's last status decides the
     * next step: EXPANDED starts a new expansion, SAVED reloads the file with a one-day age limit
     * (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    startPlaylistLoad(24 * 60 * 60 * 1000);
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless it is still loading or a save is already in progress.
        if (playlistExpandable)
        {
            // Saving needs a playlist, so nothing is saved while one is still loading.
            if (playlist != null && !Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        // The sync task is cancelled with interruption allowed and dropped, so its result is never
        // applied to a stopped screen.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also clears serviceBindRequested so onStart binds again; audioService itself
        // is kept until onDestroy.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistReceiver != null && playlist != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so setTrackTitle and the Stopped handler look them up again;
        // stopProgress collapses the spinner and clears progressRunning.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * The info task is cancelled and the pending item dropped so no result arrives after
     * destruction; the playlist receiver kept alive by onStop is unregistered here.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        // Stops the blinking of the time display.
        blinkController.stop();
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad into the same container that onCreate filled.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must hold every id this class looks up, such as recycler, play,
        // pause, stop, track_title and time_current.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int detailColor)
    {
        // -1 means no toolbar color; then only the detail color is passed on, and applyThemeColor
        // treats a -1 detail color as a request for the theme's text color.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(detailColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * These dialogs are managed: each id is built once and reused until removeDialog, and
     * onPrepareDialog refreshes its content or starts the fetch on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog either way clears showingTrackInfo, so
                                // onSaveInstanceState stores false and onPrepareDialog skips
                                // filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case DIALOG_ID_TRACK_DOWNLOAD_IN_PROGRESS:
            {
                // An indeterminate progress dialog shown while track info is fetched;
                // onPrepareDialog, not this method, starts the fetch.
                dialog = new ProgressDialog(this);

                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task, drops the pending item and removes the
                        // dialog, so the next request builds a fresh one; it does nothing if no
                        // task is running.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ID_TRACK_DOWNLOAD_IN_PROGRESS);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // The fields are filled only while showingTrackInfo is set and the view exists, so
                // a dialog restored after it was closed stays as it was.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title falls back to the track_has_no_title string instead
                    // of showing nothing.
                    String trackTitle =
                            trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle:
                            getString(R.string.track_has_no_title);
                    textView.setText(trackTitle);
                }

                // Each optional section below follows one rule: with text, its heading, divider
                // and text are shown; with no text, all three are hidden. Missing views are
                // skipped.
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // trackInfoScrollY is the restored offset, or 0 after a fresh result.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        // Restore the saved scroll position.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                break;
            }

            // Showing this dialog starts the fetch for pendingTrackItem, so a progress dialog
            // restored after recreation with a saved item fetches again.
            case DIALOG_ID_TRACK_DOWNLOAD_IN_PROGRESS:
            {
                final AudioItem item = pendingTrackItem;
                // With no item there is nothing to fetch; removal is posted so it runs after this
                // prepare call returns rather than during it.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_ID_TRACK_DOWNLOAD_IN_PROGRESS);
                            }
                        });
                    }
                    return;
                }

                // Live sources go to StreamInfoTask. A URI equal to lastBadHtml skips the fetch and
                // shows the dialog with no data.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        // pendingTrackItem stays set while the task runs, so onSaveInstanceState
                        // can store it and a recreated activity can fetch again.
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(TrackInfo2 trackResult)
                            {
                                // showTrackInfo clears the task and pending item, then swaps the
                                // progress dialog for the info dialog on the main thread.
                                showTrackInfo(item, trackResult);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Records the failing URL so the next request for the same URL
                                // skips the fetch.
                                lastBadHtml = url;
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Bad URL, show dialog with no data.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    return;
                }

                pendingTrackItem = item;
                // The callback passes the result to the
                // Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoCallback class together with
                // this activity and the item.
                TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo trackResult)
                    {
                        new Shoutcastradio_1599840429_a2c75f608d$ShowTrackInfoCallback(Shoutcastradio_1599840429_a2c75f608d.this, item).onTrackInfo(trackResult);
                    }
                };

                // Asset items are read from the APK: a non-empty playlist folder is joined to the
                // URI with "/", so folder "music" and URI "a.mp3" open "music/a.mp3". openFd
                // throws IOException for a missing asset, and the dialog then shows empty info.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder)? folder + "/" + uri: uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Remote file.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                // Every other item is handled by RemoteInfoTask, with its URI.
                trackInfoTask = task;
                // The fetch is keyed by the item URI, just as for live streams.
                task.execute(new String[]{item.uri});
                break;
            }

            default:
            {
                break;
            }
        }
    }

    // ============================= Custom Activity Methods and Classes ============================

    void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        // Cleared first so that onSaveInstanceState no longer stores an item and a recreated
        // activity does not restart the fetch.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            // The dialog swap is queued on the main handler: the progress dialog is removed, the
            // fields are filled, the scroll is reset to the top and the info dialog is shown.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_ID_TRACK_DOWNLOAD_IN_PROGRESS);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. A real result appends the station's song title to the title after a
     * blank line. It also builds a status block with one line each for online status, current and
     * unique listeners, peak, maximum and bitrate. Artist, album and year are always cleared, so
     * those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result)
    {
        String shoutcastInfo = "";
        // Compared by reference to TrackInfo2.empty(), so only that exact object counts as having
        // no station data.
        if (result != null && result != TrackInfo2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // Use the song title from the station if available.
            if (result.getSongTitle().length() > 0)
            {
                // Example: item title "Station" and song "Song" give "Station", two line
                // separators, then "Song", so the song appears on its own line after a blank one.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Any nonzero status counts as online; 0 counts as offline.
            int resId =
                    result.status != 0? R.string.metadata_status_online:
                    R.string.metadata_status_offline;
            shoutcastInfo = getString(resId);
            shoutcastInfo += lineSeparator;
            shoutcastInfo +=
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners);
            shoutcastInfo += lineSeparator;
            shoutcastInfo +=
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners);
            shoutcastInfo += lineSeparator;
            shoutcastInfo +=
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners);
            shoutcastInfo += lineSeparator;
            shoutcastInfo +=
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
        }

        // With no station data the status block stays "", so onPrepareDialog hides that section.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action))
            {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }

    }

    /**
     * Installs the playlist from the manager's loaded or expanded reply, starts an expansion when
     * nothing was loaded, and stops the spinner on an expansion error. A saved reply is not acted
     * on.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action))
            {
                // Get needed data *before* assigning playlist.
                boolean serviceUsingOldPlaylist =
                    audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // A loaded playlist always starts with repeat off, whatever mode was stored, and
                // takes its shuffle mode from preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist is merged with the service's position first, then bound to the
                    // list, then saved back through the manager under PLAYLIST_FILENAME.
                    setPlaylistAndAutoPlay(playlist);
                    setupAdapter();
                    savePlaylist();

                    // A service that had no playlist or was on the replaced one is switched to the
                    // new object, so it and the list share one playlist.
                    if (serviceUsingOldPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on this playlist, the time display starts blinking,
                    // just as a Paused broadcast would make it.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
                return;
            }

            // When the manager reports nothing loaded, the playlist is expanded from the resource
            // arrays, which starts the spinner again.
            if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                expandPlaylist();
                return;
            }

            // Handled like a load, except there is no save here, since the expand request already
            // asked the manager to save, and the spinner is stopped even when no playlist came
            // back.
            if (ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                // Get needed data *before* assigning playlist.
                boolean serviceUsingOldPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistAndAutoPlay(playlist);

                    setupAdapter();
                    if (serviceUsingOldPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }
                stopProgress();
                return;
            }

            // For an error the status extra must be a PlaylistStatus name, since valueOf throws on
            // any other; only ERROR_EXPANDING does anything, stopping the spinner.
            if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action))
            {
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcasts are dropped unless the service is playing this screen's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive())
            {
                return;
            }

            if (STATE_CHANGED_ACTION.equals(action))
            {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // EXTRA_STATE must hold a PlaybackState name: valueOf throws NullPointerException
                // when it is missing and IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button, stops blinking, makes the time visible and
                    // resets progress to 0:00 until positions arrive.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // refreshPlaybackUi sets the time and schedules progressUpdater, which
                        // keeps polling the position each second while playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused:
                    {
                        // Paused shows the play button and starts blinking the time display.
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar is looked up again because onStop cleared the field.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so their state marks follow the service;
                // playlistView must exist.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Positions from the service move the seek bar when it exists and always update the
            // time text.
            if (POSITION_CHANGED_ACTION.equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action))
            {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // A missing or empty text shows the no-track placeholder instead of a blank title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, a new text is replaced by "" unless the title currently shows
                    // the placeholder.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        // If stopped, don't show intermittent now playing status
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
                return;
            }

            if (TRACK_CHANGED_ACTION.equals(action))
            {
                return;
            }

            // Error text replaces the title; a broadcast without text leaves the title as it is.
            if (ERROR_ACTION.equals(action))
            {
                String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (text != null)
                {
                    setTrackTitle(text);
                }
                return;
            }
        }
    }

    /**
     * Order of sources: the stored preference, then the playlist's mode, then the service's mode,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String modeName = getPrefs().getString(KEY_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = modeName != null? Playlist.ShuffleMode.valueOf(modeName): null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs()
    {
        // Mode 0 is Context.MODE_PRIVATE.
        return getSharedPreferences(PREFS_NAME, 0);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Turns a RingtoneManager type into its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return typeName;
    }

    /**
     * Creates the adapter on first use, or hands the new playlist to the existing one, then
     * restores the saved scroll position and runs any pending autoplay.
     */
    private void setupAdapter()
    {
        if (playlistView == null)
        {
            return;
        }

        PlaylistAdapter adapter;
        if (playlistView.getAdapter() == null)
        {
            // This activity is passed as context and as both listeners, so row clicks and context
            // menus come back to onItemClick and onCreateItemContextMenu.
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1599840429_a2c75f608d);
            playlistView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both a playlist and a service; if either is missing the request stays for
        // the service connection to handle.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist; a service
                // paused on this playlist stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !usingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when the service is busy and nothing is
                // played.
                autoPlayTrack = -1;
            }
            else
            {
                // With neither autoplay nor a pending auto-expand there is nothing to start, so it
                // returns before clearing the flag.
                if (!autoExpandPending)
                {
                    return;
                }

                boolean usingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Track 0 starts if the service already has a track, or is paused on a different
                // playlist.
                if (audioService.hasTrack() || (audioService.isPaused() && !usingThisPlaylist))
                {
                    playTrack(0);
                }
            }

            autoExpandPending = false;
        }
    }

    /**
     * Before the new playlist goes to the service, it takes over the service's current track and
     * playback state, so replacing the playlist does not lose the place.
     */
    private void setPlaylistAndAutoPlay(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // A service on a different playlist that is not the same station as the new one is left
                // alone.
                if (servicePlaylist != newPlaylist)
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Keep the track that the service is currently on.
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service playlist's index does not point at the item the service is
                    // on, the item is looked up in the new list by identity and then by URI.
                    // Example: the service is on item X, found at row 5 of the new list, so the
                    // index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever it has a playlist, including
                // when it is this same playlist object.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever a service and a new playlist exist, except when the service's
            // different playlist is not the same station.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Asks the playlist manager service to load the saved file with maxAgeMilliseconds as its age
     * limit; the answer comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
                null,
                this,
                Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, maxAgeMilliseconds);

        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
                null,
                getApplicationContext(),
                Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.class);
        // The manager receives a playlist built without the resource arrays, plus the four array
        // ids, and is told to save once it has expanded; the result arrives as an EXPANDED
        // broadcast.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = PLAYLIST_FILE_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID,
                R.array.Shoutcastradio_1599840429_a2c75f608d_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
                R.array.Shoutcastradio_1599840429_a2c75f608d_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Shoutcastradio_1599840429_a2c75f608d_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                R.array.Shoutcastradio_1599840429_a2c75f608d_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast calls stopProgress.
        startProgress();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
                null,
                this,
                Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The playlist to save is handed over through a static setter, not in the intent, which
        // carries only the file name.
        Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Example: with the menu built, the item is expanded and progressRunning becomes false; before
     * it exists, progressRunning becomes true so onCreateOptionsMenu starts the spinner later.
     */
    private void startProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressRunning = refreshMenuItem == null;
    }

    private void stopProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when no position has been saved.
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, along with the player
     * state and current index. The playlist's playbackState must be set, because its name is
     * written.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as with an empty list, so 0 is stored
            // instead.
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // ===================================== Audio Service Stuff ================================

    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and reset to 0
     * whenever a new result is shown.
     */
    int trackInfoScrollY;

    /**
     * Filled by setTrackInfo, shown by onPrepareDialog and kept across recreation through saved
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means a fetch is pending, and it is stored in
     * saved state.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; cancelled from onDestroy and from the progress dialog's cancel
     * listener.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True while the info dialog is meant to be open; it gates onPrepareDialog and selects a zero
     * max age in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Volatile so a URL written by a fetch callback is seen by the thread that reads it next.
     */
    volatile String lastBadHtml;

    /**
     * Example: after a failure on URL X, isNewBadHtml("X") is false and the fetch is skipped,
     * while any other non-null URL gives true.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The check that most UI paths use to ignore a service busy with another playlist; it needs
     * both a service and a playlist.
     */
    private boolean isCurrentPlaylistActive()
    {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each is null while unregistered; onStart creates and registers them and onStop clears them.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The text last passed to setTrackTitle, compared with the no-track placeholder and saved
     * across recreation.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBound is set by the connection; serviceBindRequested only marks that a bind is in
     * flight.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is read through the binder's serviceReference and kept until
            // onDestroy.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            // A service with no playlist or an empty one takes this screen's playlist; a service
            // on a matching playlist makes this screen adopt the service's object instead; a
            // service on another playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    // Autoplay starts only when the service is stopped, or paused on another
                    // playlist; the request is used up either way.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoExpandPending = false;
                }
                else
                {
                    if (autoExpandPending)
                    {
                        playTrack(0);
                        autoExpandPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The cache switches to the audio_cache.dat file before this station's file is merged
            // in, and the sync task runs only after both, so it sees the merged entries.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599840429_a2c75f608d_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1599840429_a2c75f608d.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            adSession = null;
        }
    };

    // ============================== Audio Service Stuff: UI interface =========================

    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible, which makes it blink while
        // playback is paused.
        @Override
        public final void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position and posts itself again after 1000 ms while the service is
     * playing; a position of -1 resets the display to 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Updates the title, time and buttons from the service only while it is on this playlist.
     */
    private void refreshPlaybackUi()
    {
        if (audioService == null || !isCurrentPlaylistActive())
        {
            return;
        }

        if (audioService.hasTrack())
        {
            // The title is set only while no view is cached yet; playTrack clears the cached view
            // so the new track's title is shown.
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setCurrentTime(position != -1? TimeFormatter.format(position): "0:00");

            if (audioService.isPlaying() && currentTimeView != null)
            {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Views are looked up lazily on first use and dropped again in onStop.
     */
    private TextView currentTimeView;
    private boolean blinkVisible = false;

    private TextView trackTitleView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // ============================== Custom methods and classes =================================

    int defaultColor = -1;
    /**
     * One Toast is reused so a new message replaces the one on screen rather than waiting behind
     * it.
     */
    private Toast toast = null;
    private PlayerType playerMode = PlayerType.STREAM;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    // ====================== Permissions, ringtones and notifications stuff ====================
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * A color of -1 picks the toolbar theme's text color when the theme attribute resolves; any
     * other value is used as is. The chosen color tints the play, pause and stop icons and colors
     * the title and time text.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        accentColor = primaryColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The buttons show as playing only when the service is also on this playlist, so exactly
        // one of play and pause is visible.
        isPlaying = isPlaying && isCurrentPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying? View.GONE: View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying? View.VISIBLE: View.GONE);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * The text is kept in statusText even when no title view exists yet, so it can be saved and
     * shown later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The mode is applied to both the screen's playlist and the service's playlist, then stored by
     * name for getShuffleMode; the toast appears only for a non-empty message.
     */
    private void updateShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null? audioService.getPlaylist(): null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service, the playlist and the preferences; the menu passes no message,
     * so only the repeat indicator shows a toast.
     */
    private void updateRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Moves the playlist to the row, then, if the adapter has an item there and a service exists,
     * gives the service this playlist and sends its play action with the row index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null? (AudioItem)adapter.getItem(trackIndex): null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);

            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi show the new track's
            // title.
            trackTitleView = null;

            // A play intent is used to bind when not bound, so the connection then updates the UI;
            // when bound, the UI is refreshed at once.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    // ============================== Setting and playing ringtones and sounds ==================

    private void setRingtoneWithPermission(int permission, final int type)
    {
        pendingPermissionRequest = permission;
        pendingRingtoneType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599840429_a2c75f608d.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }

                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
            }
            return;
        }

        switch (permission)
        {
            case PERMISSION_RINGTONE:
            {
                setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_NOTIFICATION_SOUND:
            {
                setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_ALARM_SOUND:
            {
                setRingtone(type, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }

        // Cleared only on the direct path; the permission path keeps the values until its result
        // arrives.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid row, not a live stream, and, for
     * ringtones only, a phone radio. The first failure shows a toast and stops; passing all of
     * them hands the item to SetRingtoneService.
     */
    private void setRingtone(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index): null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(EXTRA_AUDIO_ITEM, item);
        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        startService(intent);
    }

    private boolean canWriteSettings()
    {

        // On API 23 and above the app needs the write-settings grant; below that, writing settings
        // is always allowed.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Saves the request and offers to open the system write-settings screen for this package; the
     * answer comes back in onActivityResult.
     */
    private void requestWriteSettings(int permission, int type)
    {
        pendingPermissionRequest = permission;
        pendingRingtoneType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }

                            default: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone, so only a device that reports
        // PHONE_TYPE_NONE blocks ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // ============================== Callback interface ========================================

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // The service plays the playlist's current row, or row 0 when there is no
                    // playlist.
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null? playlist.getCurrentIndex(): 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }

            case R.id.pause:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                return;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                return;
            }

            case R.id.prev:
            {
                // With the service on this playlist, the service moves to the previous track;
                // otherwise only the local index moves and the rows are redrawn.
                if (isCurrentPlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                    return;
                }

                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            case R.id.next:
            {
                // Like previous: delegated to the service when it is on this playlist, otherwise a
                // manual advance of the local index.
                if (isCurrentPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                    return;
                }

                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            case R.id.indicator_shuffle:
            {
                // Toggles between the two modes based on getShuffleMode, so a mode stored in
                // preferences takes priority over the playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    updateShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                }
                else
                {
                    updateShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;
            }

            case R.id.indicator_repeat:
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist or null
                // mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null? playlist.repeatMode: Playlist.RepeatMode.OFF)
                {
                    case OFF:
                    {
                        updateRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        updateRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        updateRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for no position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries appear only for a valid row; the track info entry also needs an item, and
        // ringtones also need a phone radio.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(CM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(CM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(CM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id holds the row position; -1 marks an item that did not come from the row menu
        // and goes to the base class.
        int position = menuItem.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            case CM_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        pendingTrackItem = item;
                        showDialog(DIALOG_ID_TRACK_DOWNLOAD_IN_PROGRESS);
                    }
                }
                break;
            }

            case CM_RINGTONE:
            {
                if (!ringtoneAllowed)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    setRingtoneWithPermission(PERMISSION_RINGTONE, position);
                }
                else
                {
                    requestWriteSettings(PERMISSION_RINGTONE, position);
                }
                break;
            }

            case CM_NOTIFICATION_SOUND:
            {
                if (!notificationAllowed)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    setRingtoneWithPermission(PERMISSION_NOTIFICATION_SOUND, position);
                }
                else
                {
                    requestWriteSettings(PERMISSION_NOTIFICATION_SOUND, position);
                }
                break;
            }

            case CM_ALARM_SOUND:
            {
                if (!alarmAllowed)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    setRingtoneWithPermission(PERMISSION_ALARM_SOUND, position);
                }
                else
                {
                    requestWriteSettings(PERMISSION_ALARM_SOUND, position);
                }
                break;
            }

            case CM_SHARE:
            {
                if (!shareAllowed)
                {
                    break;
                }

                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        String text = getTrackLabel(item);
                        if (text.length() == 0)
                        {
                            String stationName = StationNames.getName(this, defaultColor);
                            text = getString(R.string.listening_to, stationName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
                break;
            }

            // Downloads the item and has it played once cached, through a PendingIntent for the
            // audio service. Each PendingIntent gets its own request code from
            // RequestCodes.next, so the system does not match it to an earlier one with an
            // equal intent.
            case CM_PLAY_THROTTLED:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Two request codes are drawn: one here for the play PendingIntent and one
                        // for the load PendingIntent below.
                        int requestCode = RequestCodes.next();
                        Playlist curPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                        if (curPlaylist != null)
                        {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, curPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        // The manager's load intent is wrapped in a PendingIntent so the audio
                        // service can reload this playlist without the activity.
                        Intent loadIntent = Shoutcastradio_1599840429_a2c75f608d_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(
                                        this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes out as a service intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case CM_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Downloads only for downloadable non-live items; without a bound cache
                        // service the request is sent as a service intent with autoplay off.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            }

            case CM_CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case CM_PLAY_2:
            case CM_PLAY:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CM_PAUSE:
            {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;
            }

            case CM_STOP:
            {
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;
            }

            case CM_REMOVE:
            {
                if (audioService != null && playlist != null)
                {
                    boolean modified = false;
                    // For the current row, playback is rewound and the list is redrawn even without a
                    // cache service. For other rows, only a cached progress reset counts as a
                    // change.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        modified = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            modified = true;
                        }
                    }
                    if (modified)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CM_DELETE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        // Without a bound cache service the delete is sent as a service intent;
                        // otherwise it is called directly.
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent(ACTION_CACHE_DELETE,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Every handled group reports the selection as consumed, even when its checks made it do
        // nothing.
        return true;
    }

    private CacheConnection getCacheHelper()
    {
        return adSession;
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out; remote items also get a
     * space and their URI. Example: title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Without a title the URI is used, and the result is always wrapped in the
     * listening_to string.
     */
    private String getTrackLabel(AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear)
                {
                    trackName += " (";
                    if (hasTrackArtist)
                    {
                        trackName += trackArtist;
                        if (hasTrackAlbum)
                        {
                            trackName += ", " + trackAlbum;
                        }

                        if (hasTrackYear)
                        {
                            trackName += ", " + trackYear;
                        }
                    }
                    else
                    {
                        if (hasTrackAlbum)
                        {
                            trackName += trackAlbum;

                            if (hasTrackYear)
                            {
                                trackName += ", " + trackYear;
                            }
                        }
                        else
                        {
                            if (hasTrackYear)
                            {
                                trackName += trackYear;
                            }
                        }
                    }
                    trackName += ")";

                }

                trackTitle = item.isRemote()?
                        (trackName.length() > 0? trackName + " ": trackName) + item.uri:
                        trackName;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    // ======================================= Analytics and parent selection methods =======================================

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The analytics activity type is the constant "Radio".
        return EVENT_PREFIX;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1599840429_a2c75f608d_activity_title);
    }

    /**
     * Lowercases the prefix with the default locale, giving "radio_event".
     */
    private static String getEventName()
    {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

}
