/*
 * Runs a radio playlist screen that lists stations and tracks, drives playback through a bound
 * AudioService, and keeps per-item cache records in a bound AudioCacheService in step with the
 * files on disk. onStart binds both services and registers three local broadcast receivers; onStop
 * saves an expandable playlist, cancels the cache sync task, unbinds the services and unregisters
 * the receivers. The shared playlist field is either built from resource arrays or delivered by
 * PlaylistManager broadcasts, and is then handed to the audio service. Track info is fetched by
 * background tasks started when the progress dialog is prepared, and its fields survive recreation
 * through the saved-instance bundle.
 */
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
 * Serves as click listener for the play, pause and stop buttons and as item-click and context-menu
 * listener for PlaylistAdapter rows. A tap or long press on a row therefore arrives here as a row
 * position, which indexes the playlist field.
 */
public class Shoutcastradio_1599840925_a17c8ec9c9 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable returns its
     * answer for this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog: 2 is the track info dialog and 3 is the progress dialog shown while info is
     * fetched. The nested TrackInfoReceiver and TrackInfoRunnable call removeDialog(3) and
     * showDialog(2) with literal numbers, so these values must stay as they are.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Written into audioService.playerType, and into the PLAYER_TYPE intent extra, whenever this
     * screen hands its playlist to the service or starts the service.
     */
    private static final int RADIO_PLAYER_TYPE = 3;

    // Context menu groups.
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * Each context menu item uses one of these as its group id and the row position as its item
     * id. onContextItemSelected therefore reads the action from getGroupId and the playlist index
     * from getItemId.
     */
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_ADD_TO_CACHE = 12;
    private static final int CONTEXT_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_PLAY_NOW = 14;
    private static final int CONTEXT_LISTEN = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE_FROM_CACHE = 19;

    /**
     * saveScroll writes all three keys into the activity's own preferences; restoreScroll reads
     * back only LIST_INDEX, with 0 as the default.
     */
    protected static final String PLAYER_STATE = "playerState";
    protected static final String CURRENT_TRACK = "currentTrack";
    protected static final String LIST_INDEX = "listIndex";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key missing from the
     * bundle yields false, null or the given default.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST_INFO = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static boolean startupFlag = true;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver only when its field is null, and onStop or onDestroy unregisters it
     * and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew each time the cache service connects; onStop cancels it so that its loop and
     * its onPostExecute stop touching the list.
     */
    private Shoutcastradio_1599840925_a17c8ec9c9.SyncCacheTask cacheSyncTask;

    private int toolbarColor;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle, shown again in onCreate, and compared with the no_track string before the title
     * is blanked.
     */
    private String statusText;
    /**
     * Starts at -1 and is filled once in onCreate from StationNames.getDefaultIndex. Both share
     * actions pass it to StationNames.getName to build the fallback listening text.
     */
    int defaultColor = -1;

    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound assignment
     * that waits for a permission; each is -1 when nothing waits. The action code doubles as the
     * permission request code, so onRequestPermissionsResult can route the result. Dialog cancels
     * and permission results reset both values to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * True when the playlist comes through the PlaylistManager service, by load or expansion,
     * rather than being built in place from resource arrays. It decides whether onStop saves the
     * list and whether onRestart reloads it, and it is kept in the bundle.
     */
    private boolean playlistExpandable;
    private boolean autoExpandPending;
    private boolean retainingInstance;
    /**
     * The list this screen shows and plays. It can stay null until a PlaylistManager load or
     * expansion broadcast delivers one, so most users check for null first.
     */
    private Playlist playlist;
    private CacheConnection adSession;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * File name passed to PlaylistManager for save, load and expand, and to createLoadIntent for
     * the download-then-play path, so all of them work on the same stored list.
     */
    private static final String LAST_PLAYLIST_FILENAME = "Shoutcastradio_1599840925_a17c8ec9c9_playlist.json";

    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState while the dialog shows, reapplied in onPrepareDialog, and reset to 0
     * whenever new info is displayed.
     */
    int trackInfoScrollY;
    /**
     * Created once by showToast and reused for every later message, with only its text replaced.
     */
    private Toast toast = null;
    /**
     * Views looked up lazily by the helpers that use them. onStop nulls seekBar and
     * trackTitleView, so they are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept, and null otherwise;
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Replaced by applyColors, which onCreate and onToolbarSwatchReady call. primaryColor tints
     * the play, pause and stop buttons and colors the title and time text.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by the fetch callbacks just before showDialog(2).
     * They are saved in the bundle so a recreated dialog shows the same text, and a null or empty
     * field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog to
     * start the fetch, and cleared when a result arrives or the progress dialog is cancelled. It
     * is also saved in the bundle, so onCreate knows a fetch was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and the result callbacks set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup reported an error; isNewBadHtml compares
     * against it so the same stream is not queried again, and it is kept in the bundle. Because
     * the field is volatile, a write from any thread becomes visible to the UI thread that reads
     * it.
     */
    volatile String lastBadHtml;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when a refresh indicator was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays the request, and the flag survives recreation in the bundle.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item. It is set true when the playlist is
     * expandable, restored from the bundle, and otherwise left false, in which case the item is
     * removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK button and its cancel set it false,
     * and onCreate uses it to force an immediate playlist reload with maxAge 0.
     */
    boolean showingTrackInfo;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested marks a bind
     * already asked for. onStart binds only when neither flag is set, and onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Gate which sound assignment and share entries the row context menu offers, and whether
     * onContextItemSelected acts on them. shareInMenu decides whether the share action sits in the
     * toolbar or is removed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Runnables posted here from task
     * callbacks therefore run on the UI thread, where dialogs and view fields may be touched.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack intent extra, or -1 when the extra is absent. It is
     * reset to -1 the first time the service connection or refreshList examines it with both a
     * playlist and a service present, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Bridges the bound AudioService into this screen. On connect it refreshes the controls, then
     * reconciles the service's playlist with the one shown here, then runs any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder. serviceReference.get() can yield null, which the
            // checks below allow for.
            ServiceBinder svcBinder = (ServiceBinder) binder;
            audioService = (AudioService) svcBinder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls reflect whatever the
            // service was already doing.
            updateNowPlaying();

            // If the service is already paused on this list, the time display starts blinking at
            // once, as the Paused broadcast would do.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist == null || audioService == null) {
                // Nothing to do.
            } else {
                // Three cases. If the service holds the same list, this screen adopts the
                // service's instance with its current index and state. If it holds another
                // non-empty list, that list is left alone. If it holds none or an empty one, the
                // saved list is pushed to it.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Update saved playlist if the same.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // Push saved playlist to service if it's empty.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // Auto play starts only when the service is stopped, or paused on a different
                // list, so a track already playing is not cut off. Example: AutoPlayTrack=2 with a
                // stopped service calls playTrack(2). With the service playing, nothing starts.
                // Either way the value returns to -1, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoExpandPending = false;
                } else if (autoExpandPending) {
                    // Unlike the auto play branch above, this starts track 0 without checking the
                    // service state.
                    playTrack(0);
                    autoExpandPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service. Each connection prepares the cache store and then launches a fresh
     * SyncCacheTask over the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder svcBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) svcBinder.serviceReference.get();
            cacheBound = true;

            // Switches the service to one file and then merges records from this screen's named
            // file; the sync task starts only after both calls return.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599840925_a17c8ec9c9_cache.dat");
            cacheSyncTask = new SyncCacheTask();
            // The task reads all of its state through this field, so the field must be set before
            // execute.
            cacheSyncTask.activity = Shoutcastradio_1599840925_a17c8ec9c9.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            adSession = null;
        }
    };

    /**
     * On a background thread, checks each playlist item's cache record against the file on disk
     * and against the audio service's current track, then refreshes the list once if any record
     * changed. It runs after each cache service connection and is cancelled in onStop. With no
     * playlist or no cache service it changes nothing and returns false.
     */
    final class SyncCacheTask extends AsyncTask {
        Shoutcastradio_1599840925_a17c8ec9c9 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoClear holds whether caching is enabled and autoCache whether automatic
                // download is enabled; both are read once per run.
                final boolean autoClear = CachePrefs.isCacheEnabled();
                final boolean autoCache = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // playing says whether the service holds this list. When it does not, the
                    // comparison item is AudioItem.empty(), and current only matters together with
                    // playing.
                    final boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();
                    // Once the task is cancelled, the loop stops before the next item, so onStop
                    // ends a long pass early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    // fileExists can only be true when caching is enabled. If it
                                    // is false the complete flag is dropped, so a record stays
                                    // complete only while caching is on and its cached file is
                                    // still present.
                                    boolean fileExists = autoClear && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = autoClear && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only when automatic download is
                                // on, and only if they are downloadable and not live streams. A
                                // PLAYING or STREAMING record that is not the service's current
                                // track on this list is reset to STOPPED.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    // Download item and start service, if necessary.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !current) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mark current item as playing, streaming or paused.
                            if (playing && current) {
                                // The service's current track on this list is marked STREAMING or
                                // PLAYING while the service plays, or PAUSED while it is paused.
                                // In any other service state its record stays as set above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service; only check the cached files.
                    final int n = activity.playlist.size();
                    // Runs the same file checks as above, without the download and play-state
                    // steps, since no audio service is available to compare with.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    boolean fileExists = autoClear && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = autoClear && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can unbox it; true means at least one record was changed.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task never touches the list, and a false result skips the redraw;
            // otherwise one notifyDataSetChanged covers all changed rows.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Toggles currentTimeView visibility on each tick while playback is paused. The Paused state
     * starts the timer; the Preparing, Playing and Stopped states stop it and force the view
     * VISIBLE, so the time does not stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible holds the visibility applied on this tick and is then flipped for
                // the next one.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service position, then reschedules itself
     * after 1000 ms only while the service reports playing. It therefore stops on its own once
     * playback pauses or stops; updateNowPlaying is what starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                // No action.
            } else if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means no position is known, so the text reads 0:00 instead of a
                // formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setElapsedText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setElapsedText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                // Without a seek bar, only the time text is updated, and the next run is posted on
                // currentTimeView instead.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setElapsedText(TimeFormatter.format(pos));
                } else {
                    setElapsedText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Records the requested action and row, then checks WRITE_EXTERNAL_STORAGE. If the permission
     * is missing, it either shows a rationale dialog or requests the permission with the action as
     * request code, and onRequestPermissionsResult finishes the job. If it is granted, the sound
     * is set at once. Example: action 2 for row 5 with the permission held calls setAsRingtone(5,
     * TYPE_NOTIFICATION) and clears both pending values.
     */
    private void setSoundWithPermission(int action, int type) {
        pendingPermissionRequest = action;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog defers the request: OK asks for the permission with the stored
            // action as request code, while Cancel or dismissing the dialog forgets the pending
            // assignment.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840925_a17c8ec9c9.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Action codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
            // code sets nothing but still clears the pending values.
            switch (action) {
                case 1:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Offers track info only when the row has an item, and the sound entries only when their flags
     * allow; the ringtone entry also needs telephony. Rows outside the playlist get no entries at
     * all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position plays that row through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
        } else {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the share text: the title, then album, artist and year in parentheses as far as they
     * are present, then the stream uri for live streams. Without a title the uri alone is used.
     * Example: title T, no album, artist A and year 1999 give "T (A, 1999)". The result is wrapped
     * in the listening_to string, also when the item is null.
     */
    private String getListeningText(AudioItem item) {
        String message = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                message = trackTitle;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += trackAlbum;
                        if (hasArtist) {
                            message += ", " + trackArtist;
                        }
                        if (hasYear) {
                            message += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        message += trackArtist;
                        if (hasYear) {
                            message += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        message += trackYear;
                    }
                    message += ")";
                }
                String uri = item.uri;
                // Only items with a title reach this step, so an untitled live stream shows its
                // uri once, from the branch below.
                if (item.type.isLiveStream()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Shows live stream info. It clears the fetch state, then posts the UI work to handler so that
     * dialogs are handled on the UI thread whichever thread calls it. Artist, album and year are
     * always empty here; only the title and the status block come from the metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    String shoutcast = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    // Null info, or the very object TrackInfo2.empty() returns, gives just the
                    // item title and no status block. Example: item "Station" with song "Song"
                    // gives "Station", two line separators, then "Song".
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // A non-empty song title goes below the item title after one blank
                        // line, using the platform line separator.
                        final String NL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any nonzero status counts as online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;

                    // A newly displayed info dialog opens at the top; only recreation restores a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Request code 50 comes from requestWriteSettings opening the system write-settings screen. On
     * return, if the right is now granted and an assignment is waiting, the flow resumes at the
     * storage permission step; without the right, the pending assignment is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the shuffle and repeat indicators by view id; most
     * actions need a service reference and do nothing while it is null.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service first, then sends the play action with the
            // list's current index and this screen's player type.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, the service moves to the previous track
                // itself. Otherwise only the local current index moves and the list is redrawn,
                // without starting playback. With no playlist, a toast reports the error.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter == null) {
                        // Nothing to do.
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Works like previous, but advances with AdvanceMode.MANUAL.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter == null) {
                        // Nothing to do.
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode updates both lists,
                // stores the choice and shows the given toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: // switch to ONE_TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: // switch to ALL_TRACKS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: // switch to OFF
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu. An id of -1 or an
     * unknown group goes to the superclass; every handled group returns true, even when its checks
     * stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                // With the write-settings right, the flow goes straight to the storage permission
                // step; without it, requestWriteSettings asks first and onActivityResult resumes.
                // Notification and alarm follow the same pattern with codes 2 and 3.
                case CONTEXT_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case CONTEXT_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case CONTEXT_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case CONTEXT_TRACK_INFO:
                    // Only records the item; showing dialog 3 calls onPrepareDialog, which starts
                    // the actual fetch.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case CONTEXT_SHARE:
                    if (shareAllowed) {
                        // Shares the listening text for the row, falling back to the station name
                        // when the text is empty; a missing item or playlist only shows a toast.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String message = getListeningText(item);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                                }

                                // Set up the submission Intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_DOWNLOAD_AND_PLAY:
                    // Downloads a non-live item and asks for it to be played. A PendingIntent to
                    // AudioService carries the index, player type, playlist id, manager prefix and
                    // title, plus a nested PendingIntent that makes PlaylistManager load the saved
                    // list. The cache service receives this play intent together with the download
                    // request.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent takes its own code from RequestCodes.next(),
                            // because PendingIntents whose intents differ only in extras and share
                            // a request code are treated as the same one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                            }
                            Intent loadIntent = Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.createLoadIntent(this,
                                    LAST_PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the download
                                // is requested by starting the service with the DOWNLOAD action
                                // and the same play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_ADD_TO_CACHE:
                    // Queues a download for a downloadable, non-live item, either directly through
                    // the bound service or by starting the service with AUTOPLAY set to false.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            Intent intent = null;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(item.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_REMOVE_FROM_CACHE:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case CONTEXT_DELETE_FROM_CACHE:
                    // Deletes the item's cached data, either directly or through a DELETE intent
                    // when the service is not bound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_PLAY_NOW:
                // Both groups play the row exactly as a tap does.
                case CONTEXT_LISTEN:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_PAUSE:
                    // Pause, stop and rewind act only when the service holds this list and the
                    // index is its current track.
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_REWIND:
                    // Rewind resets the service position only when this row is the service's
                    // current track on this list. In either case, a bound cache service has the
                    // row's stored progress set to 0, and the list is redrawn.
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        boolean refresh = false;
                        if (playing) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter == null) {
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
    }

    /**
     * Order matters here. The control layout is inflated and its buttons wired before any state is
     * restored, and the recycler and layout manager exist before refreshList runs. The playlist
     * source is chosen only after the bundle and intent extras are read, because they set maxAge
     * and auto play.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840925_a17c8ec9c9_activity_title);
        // Fills the stub with the radio controls layout; if nothing is inflated, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated layout keeps the id from its own XML instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Only filled while still -1, so a value already set is kept.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }

        boolean needTrackInfo = false;
        // Restores the track info state and flags. A saved pendingTrackItem means a fetch was cut
        // off by recreation, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST_INFO);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        boolean needStationInfo = needTrackInfo;

        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for that row to play once the service connects; -1 means no
            // request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoExpandPending = false;
        // When PlaylistManager is idle, an expandable list is loaded from the saved file and any
        // other list is built directly from resource arrays. When the manager is busy, its result
        // will arrive as a broadcast after onStart registers the receiver, so only flags are set
        // here.
        if (!Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_types,
                    R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at once when track info is pending, otherwise accept a saved playlist up to a day old.
                long maxAge = 24 * 60 * 60 * 1000L;
                // 24 * 60 * 60 * 1000 gives 86,400,000 ms; a showing info dialog also lowers the
                // limit to 0.
                if (needStationInfo) {
                    maxAge = 0;
                }
                if (showingTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Builds the list synchronously from four resource arrays under the given asset
                // path, with shuffle taken from preferences and repeat OFF; refreshList then
                // creates the adapter for it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Shoutcastradio_1599840925_a17c8ec9c9/radio_playlist_56";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_files,
                        R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_titles,
                        R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_descriptions,
                        R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name as id is the same value expandPlaylist uses, so a list built here
                // and one expanded later carry the same id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // value stands.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_types,
                        R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_files);
            }
            // Shows the refresh indicator at once, or stores the request until the menu item
            // exists.
            if (Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text color is known yet; applyColors derives one from the toolbar
        // theme until onToolbarSwatchReady supplies a color.
        applyColors(-1);
    }

    /**
     * The framework calls this once per id until removeDialog is called. The info dialog is
     * created once and refilled in onPrepareDialog, while the progress dialog is removed after
     * every fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog with OK and cancelling it both clear the
                                // flag, so onCreate does not treat a closed dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                ;
                dialog = builder.create();
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog;
                // when no task is running it does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareInMenu is set, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; a refresh requested before the menu
        // existed is replayed here through showRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container when the superclass asks for a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Cancels any fetch, stops the blink timer and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        // The playlist receiver is still registered at this point when onStop kept it because no
        // playlist had arrived yet.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;
        int i = item.getItemId();
        if (i == R.id.share) {
            String message = "";
            // The share item prefers the service's now-playing text and adds the uri for live
            // streams. When the service has no track it falls back to the local current item, and
            // finally to the station name. Example: a live stream with the text "Song" gives
            // listening_to("Song"), a space, then the stream uri.
            if (audioService == null || !audioService.hasTrack()) {
                if ((playlist == null) || (playlist.getCurrentIndex() == -1)) {
                    // Nothing to do.
                } else {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = getListeningText(item2);
                }
            } else {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.type.isLiveStream()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
            }

            // Set up the submission Intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(shareIntent);
            value = true;
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            value = true;
        } else if (i == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            value = true;
        } else if (i == R.id.shuffle_mode_off) {
            // The shuffle choices return false so that the superclass also sees the item; the
            // other handled items return true.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            value = false;
        } else if (i == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            value = false;
        } else if (i == R.id.repeat_mode_off) {
            // The repeat choices need a playlist; without one they report the item as unhandled
            // and it goes to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                value = true;
            } else {
                value = false;
            }
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                value = true;
            } else {
                value = false;
            }
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                value = true;
            } else {
                value = false;
            }
        } else if (i == R.id.refresh) {
            // The scroll position is saved first, because the expansion result calls refreshList,
            // which restores it.
            saveScroll();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            value = true;
        } else {
            value = false;
        }
        return value || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and play state to preferences each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the dialog from the saved fields; for dialog 3, starts the fetch that
     * later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Nothing is filled unless the flag is set and the view has been inflated.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set title.
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Set artist.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream info, description) shows its
                    // heading, divider line and text only when its text is non-empty, and hides
                    // all three otherwise. Example: an empty trackInfoYear hides the whole year
                    // section.
                    boolean showHeadings = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (showHeadings) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Set album.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    showHeadings = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (showHeadings) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Set year.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    showHeadings = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (showHeadings) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Set track Shoutcast info.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    showHeadings = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (showHeadings) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Set track description.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    showHeadings = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (showHeadings) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Posted so that the scroll runs after the dialog's views are laid
                            // out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case GET_TRACK_INFO_DIALOG_ID: {
                // There are three routes: live streams query stream metadata, assets are read from
                // the app's asset files, and anything else is fetched remotely by uri. Each route
                // ends by showing dialog 2.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skip the request if this uri already returned an unreadable page.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                                @Override
                                public final void onResult(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String url, int errorCode) {
                                    // Records the failing url, so the next request for the same
                                    // stream is skipped.
                                    lastBadHtml = url;
                                }
                            };
                            StreamInfoTask stationTask = new StreamInfoTask(callback);
                            trackInfoTask = stationTask;
                            stationTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A stream that failed before opens the dialog at once, showing only its
                        // own title and description.
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingTrackItem = item;
                    // UI changes are posted through handler, so they run on the UI thread
                    // whichever thread the task calls back on.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);

                                        // The metadata title wins when it is non-empty; otherwise
                                        // the item title is used. A null info leaves album, artist
                                        // and year empty.
                                        trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder unless the folder is
                            // null or empty. Example: folder radio and uri a.mp3 give radio/a.mp3.
                            String fullPath = (folder != null && !"".equals(folder))
                                    ? folder + "/" + assetPath : assetPath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);

                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, the progress dialog is simply removed again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the action codes that setSoundWithPermission passed in. An
     * empty result (a cancelled request) or a denial sets nothing, and any other code goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared for every code, including codes handled by the
        // superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable lists, returning to the screen refreshes the ad and acts on PlaylistManager's
     * stored status: EXPANDED triggers a new expansion, SAVED triggers a load with a one-day
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause sets the flag
     * false again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back, so a recreated screen can reopen the info dialog,
     * resume an interrupted fetch and restore the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current state.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the dialog shows; otherwise no offset is
        // written, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST_INFO, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save player status.
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Load and bind to audio service.
        if (!serviceBound) {
            // Binding happens only when the service is neither bound nor already requested. The
            // START intent carries this screen's player type, and BIND_AUTO_CREATE creates the
            // service if needed.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start; onStop unbinds it when the connection was
        // made.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register for audio broadcasts.
        if (audioReceiver == null) {
            // Receivers are created once per start and unregistered in onStop (the playlist one
            // once there is a playlist).
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register for ringtone broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for PlaylistManager broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && playlist != null) {
            final boolean saving =
                    Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }

        // Clean up background tasks.
        if (cacheSyncTask != null) {
            // Cancels the sync task, so it stops its loop and skips its redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested is reset together with the bound flag, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Kept registered while the playlist is still loading, so its result is not missed.
        if (playlistReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so that the next use looks the views up again; updateNowPlaying then also
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh indicator and clears progressRunning.
        hideRefreshAction();
    }

    /**
     * A background color of -1 means none was found, so the controls keep their current color. The
     * text color goes to applyColors either way, where -1 again means a color is derived from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. State changes swap play and pause, reset
     * the seek bar and run the blink timer; position changes move the seek bar and time text; text
     * changes and errors set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service holds another list, or while there is no
            // service reference or playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name, which is turned back into the enum
                // here.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setElapsedText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setElapsedText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // After a stop the title is blanked, unless it is null or already shows
                        // the no_track text.
                        if ((statusText == null) ||
                                statusText.equals(getString(R.string.no_track))) {
                            // Skip recursive call.
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so the row indicators follow the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track string. While the service is
                // stopped, any other text blanks the title unless the title already reads
                // no_track. Example: text "Song" with a stopped service and the title "Old" gives
                // an empty title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    final String noTrack = getString(R.string.no_track);
                    if ((statusText == null) ||
                            statusText.equals(noTrack)) {
                        // Skip recursive call.
                    } else {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results. A loaded or expanded list replaces the shown one, is synced
     * with the audio service and redrawn; a failed load falls back to expansion; an expansion
     * error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the list
                // shown until now; it is also true when the service holds no list.
                boolean alreadyPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // For every delivered list, repeat is reset to OFF and shuffle is taken from
                    // preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh playlist and update now playing.
                    refreshList();
                    // A loaded list is saved right away; an expanded list is not saved here, since
                    // expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                    updateNowPlaying();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alreadyPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh playlist.
                    refreshList();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                // The indicator is hidden even when the manager delivered no list.
                hideRefreshAction();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING hides the
                // indicator.
                String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded list to the audio service without losing the service's place. When
     * the service holds a different object for the same list, the new list's index moves to the
     * service's current track and the list takes the service's state. A service holding a list
     * that does not match keeps it, and a service with no list simply receives the new one.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();

                // Sync index with music service.
                if (svcPlaylist != loaded) {
                    if (!svcPlaylist.isSamePlaylist(loaded)) {
                        // We will not try to sync if this playlist doesn't match.
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the service's
                    // current item. Otherwise that item is looked up in the new list, first by
                    // item and then by uri. Example: the service plays the item found at index 7
                    // of the new list but reports index 3, so 7 is used. An index that is not
                    // valid for the new list leaves the list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list, so saveScroll and the
                // row indicators read the right state.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty; otherwise
     * the service maps the name to a path, which is checked on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The SAVE intent carries only the file name; the list itself is handed over through
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                LAST_PLAYLIST_FILENAME);
        Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks PlaylistManager to load the saved file, with maxAge in milliseconds; the outcome is
     * reported through the broadcasts that PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                LAST_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Returns the analytics event name for this activity type.
     *
     * @return the analytics event name
     */
    private static String getEventName() {
        final String className = "Radio";
        // Example: "Radio" lowercased gives "radio_event".
        final String eventName = className.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * True only for a non-null uri that differs from the last uri that failed. A null uri gives
     * false, so no lookup starts for it.
     */
    private boolean isNewBadHtml(String uri) {
        if ((uri != null) && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Requests a fresh expansion. An expander with the asset path, AUTOMATIC mode, the preferred
     * shuffle mode, repeat OFF and this class name as id is built and registered with
     * PlaylistManager. The intent names the resource arrays to expand and asks for a save
     * afterwards. The refresh indicator shows until an EXPANDED or ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840925_a17c8ec9c9.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599840925_a17c8ec9c9/radio_playlist_56";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Shoutcastradio_1599840925_a17c8ec9c9_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599840925_a17c8ec9c9_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                LAST_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and afterwards given the new playlist. Auto play happens only
     * when the service is stopped, or paused on another list, so a running track is not
     * interrupted. autoPlayTrack is consumed either way; autoExpandPending is cleared only on the
     * branch that checked it.
     */
    protected void refreshList() {
        if (playlistView == null) {
        } else {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_shoutcastradio_1599840925_a17c8ec9c9));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // The scroll position is restored after the adapter has the new list, so the saved row
            // exists to scroll to.
            restoreScroll();
            if (playlist == null) {
                // Nothing to do.
            } else if (audioService == null) {
                // Nothing to do.
            } else {
                if (autoPlayTrack >= 0) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playing)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoExpandPending) {
                    return;
                } else {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playing)) {
                        playTrack(0);
                    }
                }
                autoExpandPending = false;
            }
        }
    }

    /**
     * A named private preferences file holding the shuffle and repeat choices, separate from the
     * activity's own preferences used for scroll state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * A stored PLAYLIST_MODE wins; without one, the mode comes from the shown list, then from the
     * service, and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the shown list and the service's list, since they can be different
     * objects, then stores it with commit, which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the shown list through its field, and the
     * choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Uses the activity's own preferences, which saveScroll wrote; with nothing saved, row 0 is
     * shown.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore playlist list view scroll position.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save playlist list view scroll position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // The play state and current index are stored along with the scroll row;
                        // playbackState must not be null here, since name() is called on it.
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds a list that isSamePlaylist matches, whether the
     * service is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 the write-settings right must be granted by the user; earlier releases always
     * report true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? // SDK_INT >= MARSHMALLOW
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; otherwise any phone type other
     * than NONE does.
     */
    private boolean hasTelephony() {
        final TelephonyManager telemanager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telemanager == null) {
            return true;
        } else {
            boolean hasTelephony = telemanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            return hasTelephony;
        }
    }

    /**
     * Sound assignment needs mounted external storage; setAsRingtone checks this first.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // Remember the request until the refresh menu item exists.
        if (refreshMenuItem == null) {
            progressRunning = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
    }

    /**
     * Always clears progressRunning, so a later onCreateOptionsMenu does not replay the indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Checks, in order, for mounted storage, a playlist, a valid row, a non-live item, and
     * telephony when a ringtone is requested; each failure shows a toast. Only when all checks
     * pass does SetRingtoneService get the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only when the service holds this list. It sets the title if the title view is not
     * cached, shows the elapsed time (0:00 without a track or position), starts progressUpdater
     * after 1000 ms while playing, and swaps the play and pause buttons.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setElapsedText(TimeFormatter.format(pos));
                    } else {
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setElapsedText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play and pause when both exist: pause only while this list is playing,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPauseButton = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton == null) {
        } else if (showPauseButton) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton == null) {
        } else if (showPauseButton) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the pending assignment. On OK it opens the system write-settings page for this app
     * with request code 50, which onActivityResult handles; Cancel or dismissing the dialog clears
     * the pending values.
     */
    private void requestWriteSettings(final int action, final int type) {
        pendingPermissionRequest = action;
        pendingRingtoneType = type;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelClickListener)
                .setNegativeButton(android.R.string.cancel, okCancelClickListener)
                .setOnCancelListener(cancelListener)
        ;
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast == null) {
            } else {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Names the three RingtoneManager types for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Sets the local index first, so the list handed to the service already points at the row.
     * Playback starts only when the adapter has an item at that index and a service reference
     * exists. If the connection is not up yet, the same intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
        if (item == null) {
        } else {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updateNowPlaying write the new title.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the bundle still keeps the text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks up the time view on first use; without the view the text is dropped.
     */
    private void setElapsedText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets primaryColor from textColor, or from the toolbar theme when textColor is -1, and
     * derives accentColor from it. primaryColor then tints the play, pause and stop buttons and
     * colors the title and time text. When textColor is -1 and the theme cannot be resolved,
     * primaryColor keeps its earlier value.
     */
    private void applyColors(int textColor) {
        // -1 means no color given; derive one from the toolbar theme.
        if (textColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        accentColor = primaryColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] classNames =
                getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840925_a17c8ec9c9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Listener for the result of a track info lookup.
     */
    static final class TrackLoadListener implements StreamInfoTask.ResultListener {
        final Shoutcastradio_1599840925_a17c8ec9c9 activity;
        final AudioItem item;

        TrackLoadListener(Shoutcastradio_1599840925_a17c8ec9c9 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        /**
         * Hands the result to showTrackInfo, which posts the dialog update to the UI thread.
         */
        @Override
        public final void onResult(TrackInfo2 trackInfo) {
            activity.showTrackInfo(item, trackInfo);
        }

        /**
         * Only the error codes -3 and -1 mark the url as bad; any other code leaves lastBadHtml
         * unchanged, so the stream is queried again next time.
         */
        @Override
        public final void onError(String lastBadHtml, int remoteError) {
            if (remoteError == -3 || remoteError == -1)
                activity.lastBadHtml = lastBadHtml;
        }
    }

    /**
     * Callback that fills in the track info and shows the track info dialog.
     */
    static final class TrackInfoReceiver implements TrackInfoCallback {
        final Shoutcastradio_1599840925_a17c8ec9c9 activity;
        final AudioItem item;

        TrackInfoReceiver(Shoutcastradio_1599840925_a17c8ec9c9 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        /**
         * Closes dialog 3 and drops the request before filling fields. A null info leaves artist,
         * album and year as empty strings, never null.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            // hide load message
            activity.removeDialog(3);
            activity.trackInfoTask = null;

            // The title always comes from the item here; unlike the inline callback in
            // onPrepareDialog, info.title is not consulted.
            activity.trackInfoTitle = item.title;

            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";

            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;

            activity.pendingTrackItem = null;

            // The literal 2 is TRACK_INFO_DIALOG_ID. These calls run directly without posting, so
            // this callback has to run on the UI thread.
            activity.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog with only the item's own title and description.
     */
    static final class TrackInfoRunnable implements Runnable {
        final Shoutcastradio_1599840925_a17c8ec9c9 activity;
        final AudioItem item;

        TrackInfoRunnable(Shoutcastradio_1599840925_a17c8ec9c9 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        /**
         * Gives the same result as the asset failure path in onPrepareDialog: after dialog 3 is
         * removed, only the item's title and description are shown.
         */
        @Override
        public final void run() {
            // hide load message
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;

            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;

            activity.showDialog(2);
        }
    }
}
