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

import com.mivorio.dev241078.app226678.Playlist.AdvanceMode;
import com.mivorio.dev241078.app226678.Playlist.ExpandMode;
import com.mivorio.dev241078.app226678.Playlist.RepeatMode;
import com.mivorio.dev241078.app226678.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that holds the playlist and links it to the audio, cache and playlist-manager services;
 * it is its own listener for the control buttons, row taps and row long-press menus.
 */
public class Shoutcastradio_1599840838_4c22f91323 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean shouldRefresh = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Receives the results of SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both handled actions are accepted without any UI change; the receiver is registered in
         * onStart and unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Unlike the other receivers it stays registered
     * through onStop while playlist is still null, so a result that arrives while the screen is
     * stopped is not lost; onDestroy then unregisters it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Load finished: the manager's current list replaces ours, gets fixed modes, is handed
            // to the audio service, shown in the list and saved back.
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if we are playing the current playlist
                boolean isCurrent  = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // isCurrent, computed just above, must be taken before playlist is reassigned
                // below: it asks whether the service holds the old list or holds none at all, so a
                // service playing another station is left alone.
                RepeatMode repeatMode = RepeatMode.OFF;
                // Shuffle comes from the saved preference first (see getDefaultPlaylistMode), so a
                // reloaded list keeps the user's last choice, while repeat is always reset to OFF.
                ShuffleMode shuffleMode = getDefaultPlaylistMode();
                // The new list is read from the manager's static slot, not from the intent; when
                // that slot is null this branch changes nothing.
                Playlist updatedPlaylist = Shoutcastradio_1599840838_4c22f91323_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // Force repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (playlist != null) {
                        // setSharedPlaylist carries the service's current track over to the new
                        // list when the service holds the same playlist under another object.
                        setSharedPlaylist(playlist);
                    }
                    refreshList();
                    // Writes the reloaded list back through the manager straight away.
                    savePlaylist();
                    // When the service was on this station it is switched to the new object, with
                    // player type 3, the value this class passes in every call to the service.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // If playback of this list is paused, the time label starts blinking, the same
                    // cue used for the Paused broadcast and on service connect.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkToggle != null) {
                            blinkToggle.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from resources through
                // expandPlaylist, which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if we are playing the current playlist
                boolean isCurrent  = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Same replacement steps as the LOADED branch, but without savePlaylist,
                // updateNowPlayingUi or the pause blink; the refresh animation stops whether or
                // not a list came back.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist updatedPlaylist = Shoutcastradio_1599840838_4c22f91323_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // Force repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (playlist != null) {
                        setSharedPlaylist(playlist);
                    }
                    refreshList();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant and valueOf throws on any other
                // name; only ERROR_EXPANDING changes the UI, by ending the refresh animation that
                // expandPlaylist started.
                String statusCode = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the control bar and list, but only while the
     * service holds this playlist; broadcasts about another playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                // An absent or unknown state extra makes valueOf below throw, so every
                // STATE_CHANGED broadcast has to carry a PlaybackState name.
                String stateCode = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
                switch (state) {
                    // Preparing: a new track is loading, so the title is read from the service,
                    // the buttons show pause, blinking stops with the time visible, and the seek
                    // bar and time go back to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkToggle != null && currentTimeView != null) {
                            blinkToggle.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateNowPlayingUi resynchronises title, time and the once-a-second
                        // progress updater for the track now playing.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkToggle != null && currentTimeView != null) {
                            blinkToggle.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused: the buttons show play and the time label starts blinking to mark
                        // the pause.
                        updatePlayPauseButtons(false);
                        if (blinkToggle != null) {
                            blinkToggle.start();
                        }
                        break;
                    case Stopped:
                        // Stopped: the seek bar is looked up again because onStop clears the
                        // reference; seek bar and time return to 0:00, and the title is blanked
                        // unless it already shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkToggle != null && currentTimeView != null) {
                            blinkToggle.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row indicators follow the new state;
                // recycler is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, 0 when absent, goes to the seek bar when it exists and,
                // formatted by TimeFormatter, to the time label in either case.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: empty or absent text gives the no-track string; non-empty text while
                // the service is Stopped and the title is something other than the no-track string
                // gives an empty title; anything else is shown as sent.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Keep the title empty while the service is stopped
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message; an error without a message leaves
                // the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the audio service's playback state, returning whether any record changed so
     * onPostExecute can redraw the list. It reaches playlist and services only through the
     * activity field, which has to be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every read of the playlist and the two services
         * goes through it.
         */
        Shoutcastradio_1599840838_4c22f91323 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Nothing is checked until both a playlist and the bound cache service exist; in that
            // case the pass returns false.
            if (playlist != null && activity.cacheService != null) {
                // The cache preferences are read once per pass, so every item is judged by the
                // same settings.
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isCurrent says whether the service holds this playlist; when it doesn't,
                    // currentItem is AudioItem.empty(), so isSameAs below matches no real item and
                    // no playback state is written.
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop also ends early once the task is cancelled, which onStop does with
                    // cancel(true).
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null items are skipped without ending the pass.
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Complete flag rule: the flag stays only while caching is enabled and
                            // isFileCached still finds the file; otherwise it is cleared and the
                            // pass counts a change.
                            if (cacheItem.complete) {
                                // Marked complete: if the file is gone or should not be kept, clear the flag
                                if (keepCached && activity.isFileCached(cacheItem.fileName)) {
                                    // nothing to do here
                                } else {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download becomes complete when it may be kept and its
                                // file exists, otherwise its state goes back to NONE; either way
                                // the list needs a redraw. Example: keepCached false and state
                                // DOWNLOADED give NONE and changed true.
                                if (keepCached && activity.isFileCached(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the same cacheItem object after the updates
                            // above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only with auto-download on, and only
                            // when the item is downloadable and not a live stream; starting a
                            // download does not count as a change.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                // Not the item being played, so it is stopped
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The item the service is on gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; with the service stopped its record is left as it
                        // is here.
                        if (isCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only check the cache
                    int playlistSize = activity.playlist.size();
                    // Same complete and DOWNLOADED rules as the branch above, with no playback
                    // states, since there is no service to ask.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                // Marked complete: if the file is gone or should not be kept, clear the flag
                                if (keepCached && activity.isFileCached(cacheItem.fileName)) {
                                    // nothing to do here
                                } else {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.isFileCached(cacheItem.fileName)) {
                                    activity.cacheService.setComplete(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed to Boolean because of the raw AsyncTask signature, and unboxed again in
            // onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the pass changed something, was not
         * cancelled and the recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // menu context groups for tracks
    static final int MENU_CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Each group id tells onContextItemSelected which action a long-press entry stands for, while
     * the entry's item id carries the row index.
     */
    static final int MENU_CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    static final int MENU_CONTEXT_GROUP_ALARM_SOUND = 3;
    static final int MENU_CONTEXT_GROUP_SHARE = 4;
    static final int MENU_CONTEXT_GROUP_TRACK_INFO = 6;

    // second level context groups
    static final int MENU_CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    /**
     * Second-level groups are handled in onContextItemSelected as well, with the same row index
     * carried in the item id.
     */
    static final int MENU_CONTEXT_GROUP_DOWNLOAD_CACHE_ITEM = 12;
    static final int MENU_CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_CONTEXT_GROUP_PLAY = 14;
    static final int MENU_CONTEXT_GROUP_PLAY_TRACK = 15;
    static final int MENU_CONTEXT_GROUP_PAUSE_PLAYBACK = 16;
    static final int MENU_CONTEXT_GROUP_STOP_PLAYBACK = 17;
    static final int MENU_CONTEXT_GROUP_RESET_PLAYBACK = 18;
    static final int MENU_CONTEXT_GROUP_DELETE_CACHE_ITEM = 19;

    // In Android 6 and later, need to ask for permission to write settings (i.e. set ringtone)
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog: DIALOG_PLEASE_WAIT starts the info fetch in
     * onPrepareDialog and is replaced by DIALOG_EDIT_TRACK_INFO once the info arrives.
     */
    private static final int DIALOG_EDIT_TRACK_INFO = 2;
    private static final int DIALOG_PLEASE_WAIT = 3;

    /**
     * getAnalyticsEvent lowercases this into "radio_event", and getActivityTypeForAnalytics
     * returns it unchanged.
     */
    private static final String ANALYTICS_CATEGORY = "Radio";
    /**
     * File name given to the playlist manager by savePlaylist, loadPlaylist, expandPlaylist and
     * the load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1599840838_4c22f91323_playlist.json";

    /**
     * Background color from onToolbarSwatchReady, applied to the music controls; stays 0 until a
     * swatch other than -1 arrives.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle; compared with the no-track string to decide whether a stop
     * or a new text should blank the title, and saved across recreation.
     */
    private String statusText;
    /**
     * Set in serviceConnection and nulled in onDestroy; nearly every path checks it for null
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the moment cacheConnection connects until onStop unbinds it.
     */
    private boolean cacheBound;
    /**
     * While null, the download and delete entries fall back to starting AudioCacheService with an
     * action intent.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The running reconcile pass, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Track info dialog contents, filled by the info callbacks and saved in onSaveInstanceState so
     * the dialog can be rebuilt after recreation; trackInfoScrollY is the description's scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(DIALOG_PLEASE_WAIT), cleared when
     * the fetch ends or is cancelled, and parcelled across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled from the wait dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose info fetch reported an error; isNewHtml refuses it, so that stream's
     * dialog opens with the item's own details instead of another fetch. Volatile because the
     * task's error callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes through the playlist manager, false when it is built directly from
     * resources; decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection plays track 0 once; onCreate sets it to
     * false.
     */
    private boolean startFirstTrack;
    /**
     * Set when the platform asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null while the menu has not been built or the list has no
     * refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was requested before refreshItem existed; onCreateOptionsMenu
     * starts it later, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; its OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen; on service connect it can be replaced by the service's copy so both
     * refer to one object.
     */
    private Playlist playlist;
    private CacheConnection cacheSession;

    /**
     * View references are looked up lazily with findViewById; onStop nulls seekBar and
     * trackTitleView so they are looked up again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * StationNames index, filled in onCreate from StationNames.getDefaultIndex while still -1;
     * used for the fallback share text.
     */
    int launcherIconId = -1;

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Color of the control icons, title and time; applyToolbarColor replaces it with the theme's
     * text color or a custom color.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * serviceBound is true only while connected; bindRequested keeps onStart and playTrackAt from
     * binding again while a bind is in flight, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gates for the long-press entries; onContextItemSelected checks each again before running the
     * action.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    /**
     * Decides whether share shows as an action bar button or is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the blink runnable will apply to the time label next.
     */
    private boolean blinkVisible = false;
    /**
     * Each run flips currentTimeView between shown and hidden; with blinkVisible starting false,
     * the first run hides the label and the next shows it. Started on pause, stopped on play,
     * prepare and stop, and in onDestroy.
     */
    private BlinkTimer blinkToggle =
            new BlinkTimer(new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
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
     * Builds share text for an item: the title with album, artist and year in parentheses, then
     * the URI for remote items; without a title only the URI is used, and the result is placed in
     * the listening_to string. Example: title "Song", no album, artist "Band", year "1999", not
     * remote, gives "Song (Band, 1999)" inside that string. A null item gives the string with an
     * empty description.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * False for null or for the URL that last failed, so onPrepareDialog skips a fetch already
     * known to fail; any other string is true.
     */
    private boolean isNewHtml(final String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * derives from it exists on disk.
     */
    private boolean isFileCached(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Both buttons are given okListener, so that listener tells OK from Cancel by its which
     * argument; back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ringtone-flow state kept while the user is in a dialog, the settings screen or the
     * permission prompt: the request code and, in pendingRingtoneType, the row index passed from
     * onContextItemSelected; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Explains the need, then opens the system write-settings screen for this package;
     * onActivityResult continues with the stored values, while declining or cancelling clears
     * them.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Below Android 6 (M) writing settings needs no runtime grant, so this reports true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request codes for the storage step, passed to requestPermissions and matched in
     * onRequestPermissionsResult; each maps to one RingtoneManager type.
     */
    static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Second step of the ringtone flow: with storage permission already granted the sound is set
     * at once; otherwise the prompt is shown, after a rationale dialog when the platform asks for
     * one, and onRequestPermissionsResult finishes the job. ringtoneType here carries the row
     * index.
     */
    private void checkStoragePermissionThenSet(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599840838_4c22f91323.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND with index 4 sets item 4 as the
            // alarm sound; an unknown code sets nothing but still clears the pending values.
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Keeps one Toast and changes its text for each message; null or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and this playlist is the
     * service's. Buttons are looked up again when their references are null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means no custom color: the toolbar theme's text color is used when the theme attribute
     * resolves, otherwise the previous toolbarColor stays. The chosen color tints the play, pause
     * and stop icons (SRC_IN keeps each icon's shape) and colors the title and time text.
     */
    private void applyToolbarColor(int customColor) {
        if (customColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarColor = customColor;
        }
        // toolbarTextColor starts as the toolbar color and becomes the theme's accent for it when
        // the theme resolves.
        toolbarTextColor = toolbarColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * context is the row index and option a RingtoneManager type. Checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and a phone radio for
     * ringtones; only then is SetRingtoneService started with the item, the playlist folder and
     * the type. Each failed check shows a toast instead.
     */
    private void setRingtoneFromItem(int context, int option) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(option)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(context)) {
                item = playlist.getItem(context);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(option)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularPhone() && option == RingtoneManager.TYPE_RINGTONE){
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", option);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up again after onStop has cleared it; with no label found the text is
     * dropped.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the index current, hands this playlist to the service and starts it with the play
     * action and the index. trackTitleView is nulled because updateNowPlayingUi sets the title
     * only while that reference is null, so the next update takes the new title from the service.
     * If the service isn't bound yet, binding with the same intent lets onServiceConnected refresh
     * the UI.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The item is read through the adapter; with no adapter or no item nothing is sent, though
        // the index was already set above.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * A row tap plays that row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index and its group id the action, which
     * onContextItemSelected reads back. The ringtone entry also needs a phone radio, and a null
     * item drops the track-info entry and uses a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasCellularPhone()) {
                menu.add(MENU_CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(MENU_CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(MENU_CONTEXT_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(MENU_CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes the control bar buttons; play, pause and stop need a bound service and do nothing
     * without one.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Play starts from the playlist's current index, or 0 without a playlist, with
                // player type 3.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When this playlist is not the one playing, just move the current track
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // When this playlist is not the one playing, just move the current track
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles from the saved mode rather than the playlist field, since
            // getDefaultPlaylistMode reads the preference first.
            if (getDefaultPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts as if from OFF.
            switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Also records the text in statusText, which the stop handling and onSaveInstanceState rely
     * on.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int option) {
        switch (option) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + option);
        }
    }

    /**
     * Built with the activity, so its runnables run on the Looper of the thread that created it;
     * the info callbacks post through it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Example: "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEvent() {
        return ANALYTICS_CATEGORY != null ? ANALYTICS_CATEGORY.toLowerCase() + "_event" : "";
    }

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Activity lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the radio controls, wires the buttons and list, restores
        // saved state, reads the auto-play request, then gets a playlist either through the
        // manager or directly from resources.
        super.onCreate(savedInstanceState);
        // Must be set here, before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1599840838_4c22f91323_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes don't alter its own size, so it can skip a full
        // relayout.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (launcherIconId == -1) {
            launcherIconId = StationNames.getDefaultIndex(this);
        }
        boolean fetchTrackInfoDueToRotation = false;
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html"; an open info dialog or a pending item means track info is being
            // shown or fetched again.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            fetchTrackInfoDueToRotation = showingTrackInfo || pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; an index of 0 or more is played once the list and the
            // service are both ready, in refreshList or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFirstTrack = false;
        // While the manager is still loading, its broadcast will bring the list, so no new load is
        // started here.
        if (!Shoutcastradio_1599840838_4c22f91323_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840838_4c22f91323_track_types, R.array.Shoutcastradio_1599840838_4c22f91323_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with the info dialog up or being rebuilt, maxAge is 0; otherwise 86400
                // * 1000 = 86,400,000 ms, one day.
                long maxAge = (showingTrackInfo || fetchTrackInfoDueToRotation) ? 0 : 86400 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built here synchronously from the four resource arrays
                // and the asset path, with the same id and modes as expandPlaylist, and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = "Shoutcastradio_1599840838_4c22f91323/radio_playlist_53";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Shoutcastradio_1599840838_4c22f91323_track_files,
                        R.array.Shoutcastradio_1599840838_4c22f91323_track_titles,
                        R.array.Shoutcastradio_1599840838_4c22f91323_track_descriptions,
                        R.array.Shoutcastradio_1599840838_4c22f91323_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultPlaylistMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840838_4c22f91323_track_types, R.array.Shoutcastradio_1599840838_4c22f91323_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand still running gets its spinner back.
            if (Shoutcastradio_1599840838_4c22f91323_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume rocker buttons should control play volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies the theme colors now; onToolbarSwatchReady reapplies them with a custom color
        // later.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int customColor) {
        // A swatch of -1 leaves the controls' background as it is; icons and text are recolored
        // either way.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(customColor);
    }

    /**
     * Records that the instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        // onCreate looks up the music_controls stub, the recycler and the ad layout in this
        // layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        // Binds the audio service once, guarded by serviceBound and bindRequested, binds the cache
        // service, registers whichever of the three receivers are absent, then refreshes the
        // now-playing bar.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no guard; each time its connection connects it starts a new reconcile
        // pass.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Listen for state changed message broadcasts from service
        if (audioReceiver == null) {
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

        // Listen for state changed messages from ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for messages from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows state at once from a service that is already bound; with none, updateNowPlayingUi
        // does nothing.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: a list still marked EXPANDED is expanded again, a SAVED one
        // is reloaded if at most one day old (24*60*60*1000 = 86,400,000 ms); any other status
        // changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599840838_4c22f91323_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long oneDayMilliseconds = 24*60*60*1000;
                loadPlaylist(oneDayMilliseconds);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless a save is already running, cancels the reconcile pass,
        // unbinds both services, unregisters receivers and drops view references so the next
        // onStart begins fresh.
        super.onStop();
        if (playlistExpandable && playlist != null && !Shoutcastradio_1599840838_4c22f91323_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            // bindRequested is reset along with serviceBound, so onStart binds again next time.
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release view references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        // Remembers the scroll position and the current track each time the screen loses focus.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the keys onCreate reads back; the scroll offset is taken from the live dialog
        // only while it is showing.
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes the storage step: on a grant the pending row index is used with the type tied
        // to the request code; a denial sets nothing, and other codes go to the superclass. The
        // pending values are cleared in every case.
        int ringtoneType;
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = pendingRingtoneType;
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = pendingRingtoneType;
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = pendingRingtoneType;
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both service and playlist exist and the playlist matches the service's;
        // many updates use it to leave another station's playback alone.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updateNowPlayingUi() {
        // Syncs the bar only when the service holds this list: the title only while trackTitleView
        // is null, the time from getPosition (-1 shows 0:00), the progress updater after 1000 ms
        // if playing, and the buttons.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the seek bar and time from the service and reposts itself every 1000 ms while
     * playing, on the seek bar when it exists and otherwise on the time label; it stops reposting
     * once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Service connection callbacks

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder's reference, which may yield null, marks it bound
            // and syncs the UI and the pause blink.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkToggle != null) {
                    blinkToggle.start();
                }
            }

            // A service with no playlist or an empty one is given ours; one already holding this
            // list is adopted, so the activity, the adapter and the service share one object.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The audio service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(currentPlaylist)) {
                    // The audio service is playing this playlist, so use its copy
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A pending autoPlayTrack plays only when the service is stopped, or paused on
                // another list, and is cleared either way; otherwise a pending startFirstTrack
                // plays track 0.
                if (autoPlayTrack >= 0) {
                    // Auto playing a requested track
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFirstTrack = false;
                } else if (startFirstTrack) {
                    playTrackAt(0);
                    startFirstTrack = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears serviceBound; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the service is switched to audio_cache.dat and this station's own cache
            // file is merged into it, then a new CacheSyncTask, holding this activity, reconciles
            // the list.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1599840838_4c22f91323_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1599840838_4c22f91323.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Row index requested by the launching intent, or -1 when nothing is pending.
     */
    private int autoPlayTrack = -1;

    // Options menu and action bar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share shows as an action button or is removed from the menu.
        if (showShareAction) {
            // Show share as an action bar button
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; an animation requested
        // before the menu existed starts now that the item does.
        if (!needRefreshAction) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    private SharedPreferences getPrefs() {
        // Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    // Shuffle mode used for this playlist
    private ShuffleMode getDefaultPlaylistMode() {
        // A saved mode wins; otherwise the playlist's, then the service's, then SEQUENTIAL. A
        // saved name that isn't a ShuffleMode constant makes valueOf throw.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setPlaylistMode(ShuffleMode mode, String message) {
        // Sets the mode on this list and on the service's list, which may be the same object,
        // saves it with a synchronous commit and shows the message if there is one.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // Unlike shuffle, repeat also goes to the service through setRepeatMode before the list
        // and the REPEAT_MODE preference are updated.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled items; the shuffle entries, and the repeat entries when there
        // is no playlist, also reach the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text: while the service has a track, its now-playing text (unless it is
                // the no-track string) plus the URI for a remote item; otherwise describeTrack of
                // the list's current item; if still empty, the station name from StationNames.
                String url = "";
                if (audioService != null && audioService.hasTrack()) {
                    String message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, message);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    url = describeTrack(playlist.getCurrentItem());
                }
                if (url.length() == 0) {
                    url = getString(R.string.listening_to,
                            StationNames.getName(this, launcherIconId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancels the info fetch, stops the blink timer and unregisters the playlist receiver when
        // onStop left it registered.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkToggle.stop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    private boolean hasCellularPhone() {
        // A missing TelephonyManager is treated as a phone; otherwise any phone type other than
        // NONE counts.
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings request is handled here; the flow goes on to the storage step
        // only when both pending values are set, and a refusal clears them.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Check whether permission was granted or denied
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void restoreListPosition() {
        // Scrolls to the row saved under listIndex in this activity's own preferences, or to the
        // top when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, 0 when none is fully visible and the layout
            // manager returns -1, plus the list's playback state and current track.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track
    private void setSharedPlaylist(Playlist newPlaylist) {
        // Needs a bound service and a non-null list. When the service holds the same playlist as
        // another object, the current track is found again in the new list, and the service's
        // playback state is copied onto it before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds this very playlist object, nothing is carried
                // over. If it holds a list with another id than the new one, the service
                // is playing something else and is left alone, so the method returns before
                // setPlaylist.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is reused only when it is set and still
                    // names the item the service reports as current; otherwise the item is
                    // searched with indexOf, then indexOfUri. Example: the service plays item X,
                    // and X sits at index 2 in the new list, so index 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that wasn't found (-1) leaves the new list's own current index as
                    // it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        // The list is placed in the manager's static slot before the SAVE action starts; the
        // intent itself carries only the file name.
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840838_4c22f91323_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Shoutcastradio_1599840838_4c22f91323_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to load the saved file no older than maxAgeMilliseconds;
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED actions.
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840838_4c22f91323_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager's static slot with a list built from the asset path, with the same id
        // and modes as onCreate, then starts the EXPAND action with the four resource array ids,
        // the file name and SAVE_AFTER_EXPANDING, using the application context. The refresh
        // animation runs until the EXPANDED or ERROR broadcast, or onStop, stops it.
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840838_4c22f91323.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840838_4c22f91323_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Shoutcastradio_1599840838_4c22f91323/radio_playlist_53";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Shoutcastradio_1599840838_4c22f91323_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840838_4c22f91323_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840838_4c22f91323_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840838_4c22f91323_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840838_4c22f91323_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        // Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
        // scroll. A pending auto-play or first-track request plays only when the service is
        // stopped, or paused on another playlist, and is consumed either way. Example:
        // autoPlayTrack 5 with the service paused on this same list plays nothing and resets
        // autoPlayTrack to -1. With no service yet, the request waits for onServiceConnected.
        if (recycler == null) {
            return;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840838_4c22f91323);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playCurrent = playlist.matches(audioService.getPlaylist());

                // Only start the track if the service is idle, or paused on another playlist
                boolean playTrack = false;
                if (audioService.isStopped()) {
                    playTrack = true;
                } else if (audioService.isPaused()) {
                    if (!playCurrent) {
                        playTrack = true;
                    }
                }
                if (playTrack) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFirstTrack = false;
            } else if (startFirstTrack) {
                boolean playCurrent = playlist.matches(audioService.getPlaylist());

                boolean playTrack = false;
                if (audioService.isStopped()) {
                    playTrack = true;
                } else if (audioService.isPaused()) {
                    if (!playCurrent) {
                        playTrack = true;
                    }
                }
                if (playTrack) {
                    playTrackAt(0);
                }
                startFirstTrack = false;
            }
        }
    }

    // Context menu - long click on playlist

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu; -1 and unknown groups go to
        // the superclass, while every handled group returns true.
        int groupId = item.getGroupId();
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (groupId) {
            case MENU_CONTEXT_GROUP_TRACK_INFO: {
                // Track info remembers the item and opens the wait dialog, whose onPrepareDialog
                // starts the fetch.
                AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_PLEASE_WAIT);
                }
                break;
            }
            case MENU_CONTEXT_GROUP_RINGTONE:
                // Ringtone, notification and alarm entries start at the write-settings step when
                // that grant is missing, otherwise at the storage step, passing the row index
                // along.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case MENU_CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_CONTEXT_GROUP_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case MENU_CONTEXT_GROUP_SHARE: {
                // Shares describeTrack's text for the row, or the station name if that is empty; a
                // missing playlist or item shows an error toast instead.
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem trackToShare = playlist.getItem(position);
                        String message = null;
                        if (trackToShare != null) {
                            message = describeTrack(trackToShare);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, launcherIconId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Shoutcastradio_1599840838_4c22f91323.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(Shoutcastradio_1599840838_4c22f91323.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-and-play needs a downloadable item that isn't a live stream; other
                    // items do nothing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next(). With
                        // flags 0, the platform returns an existing PendingIntent, old extras
                        // included, when the code and the intent (extras ignored) match one still
                        // alive.
                        int requestCode = RequestCodes.next();

                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;

                        // Initialize the audio service to the selected track
                        Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, Shoutcastradio_1599840838_4c22f91323.this, AudioService.class);
                        // The deferred play intent names the track by row index and playlist id,
                        // with player type 3, the manager's action prefix and the title when it is
                        // non-empty.
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840838_4c22f91323_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }
                        // Lets the audio service load the playlist if it has to start for it
                        Intent playlistIntent = Shoutcastradio_1599840838_4c22f91323_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The nested load intent takes its own code from RequestCodes.next(),
                        // separate from requestCode above.
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        // The pending play intent goes to the bound cache service's download call
                        // or, without a binding, to a DOWNLOAD action intent with AUTOPLAY true; a
                        // null PendingIntent shows an error toast instead.
                        if (pendingIntent != null) {
                            // Download first, then play through the pending intent
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Shoutcastradio_1599840838_4c22f91323.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_CONTEXT_GROUP_DOWNLOAD_CACHE_ITEM: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download only: the same item checks as download-and-play, and the fallback
                    // intent sets AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case MENU_CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_CONTEXT_GROUP_PLAY:
            case MENU_CONTEXT_GROUP_PLAY_TRACK:
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case MENU_CONTEXT_GROUP_PAUSE_PLAYBACK:
                // Pause and stop act only on the row the service is on in this playlist; any other
                // row does nothing.
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Shoutcastradio_1599840838_4c22f91323.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_CONTEXT_GROUP_STOP_PLAYBACK:
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Shoutcastradio_1599840838_4c22f91323.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_CONTEXT_GROUP_RESET_PLAYBACK:
                // Reset: for the service's current row both the playback position and the cached
                // progress go to 0; for any other row only the cached progress does, and only with
                // the cache service bound. The list is redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_CONTEXT_GROUP_DELETE_CACHE_ITEM: {
                // Deletes the row's cached file through the bound service or, without one, a
                // DELETE action intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; the wait dialog is removed after
        // each fetch so the next showDialog builds it anew.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_EDIT_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog fills this same view each time the
                // dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialogInterface, int which) {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                  @Override
                                  public void onCancel(DialogInterface dialogInterface) {
                                      showingTrackInfo = false;
                                  }
                              }
                        )
                        .create();
                break;
            case DIALOG_PLEASE_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels a running fetch and forgets its item; without
                // a task the listener does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog: the info dialog is filled from the saved fields, and the wait
        // dialog starts the fetch that suits pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_EDIT_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View heading;
                View line;
                TextView text;
                // A missing title shows the no-title string; artist, album, year, stream details
                // and description each show their heading, divider and text only when non-empty
                // and are hidden otherwise.
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String value = trackInfoTitle;
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.track_has_no_title);
                    }
                    view.setText(value);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view, and only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PLEASE_WAIT) {
            // Live streams use StreamInfoTask unless the URL is the one that last failed; other
            // items use AssetInfoTask for packaged assets and RemoteInfoTask otherwise.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String streamUrl, int errorCode) {
                                // The failed URL is recorded so isNewHtml skips it next time. The
                                // dialog still opens with what came back: onResult follows.
                                lastBadHtml = streamUrl;
                            }

                            // Not called: StreamInfoTask.ResultListener has no stale-input method.
                            public void onStaleInputData(String streamUrl) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PLEASE_WAIT);
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // A stream that failed before skips the network and shows the item's own
                        // details with empty info.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    // The callback clears the task, then on the handler's thread swaps the wait
                    // dialog for the info dialog. Example: info with an empty title falls back to
                    // the item title, and null info leaves album, artist and year empty.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_PLEASE_WAIT);
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_EDIT_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        // Not called: TrackInfoCallback has no error method, and a file that
                        // cannot be read reaches onTrackInfo with null.
                        public void onRemoteFailure(String url) {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_PLEASE_WAIT);
                                    }
                                });
                            }
                        }
                    };
                    // Asset names are relative to the playlist folder when one is set: folder
                    // "music" and uri "a.mp3" open "music/a.mp3". If the asset can't be opened,
                    // the wait dialog is removed and nothing else is shown.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_PLEASE_WAIT);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, as when none was restored, the wait dialog is just
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state and, on the handler's thread, replaces the wait dialog with the info
     * dialog for a stream. With real info the title becomes the item title, two line separators,
     * then the song title; the stream block lists online status, listeners, peak, maximum and
     * bitrate one per line. Example: item "Station" and song "Tune" give "Station", a blank line,
     * then "Tune".
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PLEASE_WAIT);
                    String title = item.title;
                    String shoutcast = "";
                    String sep = "";
                    // empty() is compared by reference, so only that shared instance, or null,
                    // counts as no info and gives just the item title.
                    if (info != null && info != TrackInfo2.empty()) {
                        sep = System.getProperty("line.separator");
                        title = info.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + sep + sep + title;
                        } else {
                            title = item.title;
                        }
                        // A status other than 0 picks the online string.
                        shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_EDIT_TRACK_INFO);

                    String html = item.uri;
                    isNewHtml(html);
                }
            });
        }
    }

    // Refresh animation on the refresh action

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when it exists; otherwise records the request in
        // progressWhenReady for onCreateOptionsMenu. With the item present the flag is cleared.
        boolean pendingStart = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            pendingStart = true;
        }
        progressWhenReady = pendingStart;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if there is one and drops any deferred start.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840838_4c22f91323_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY != null ? ANALYTICS_CATEGORY : "";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes array resource.
        String result[] = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static parentChecker, with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
