/*
 * Runs a radio screen that lists a playlist of stations or tracks in a RecyclerView and plays them
 * through a bound AudioService, while an AudioCacheService keeps download records and a separate
 * playlist manager service loads, expands and saves the playlist file. onCreate either builds the
 * playlist straight from resource arrays or asks the manager for it; onStart binds both services
 * and registers local broadcast receivers, and the service connections and receivers then
 * reconcile the service's playlist, the loaded playlist and the UI. The playlist field is shared
 * by the UI, the receivers, the background CacheSyncTask and the service, and it is handed to the
 * service before each play request made here. onStop saves an expandable playlist, cancels the
 * sync task, unbinds and unregisters. Context menu entries open a track info dialog, share a
 * track, set it as a ringtone through a two-step permission flow, or manage downloads.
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
 * The three interfaces route input into this class: onClick takes the control buttons and
 * indicators, onItemClick plays a tapped row, and onCreateItemContextMenu builds the long-press
 * menu whose item id carries the track index.
 */
public class Radio13982 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Feeds getEventName, which lowercases it and adds a suffix, so "Radio" becomes "radio_event".
     */
    private static final String EVENT_TYPE = "Radio";

    private static boolean startupFlag = true;
    /**
     * Static, so one ParentChecker is shared by every instance of this activity and survives
     * recreation.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set in audioConnection.onServiceConnected and cleared only in onDestroy, so almost every
     * method null-checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when cacheConnection connects; callers that find it null fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Lets onStop unbind the cache service only when the connection has actually been made.
     */
    private boolean cacheBound;
    /**
     * A new task is created on each cache connection, because an AsyncTask can execute once;
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheConnection adSession;

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to fill and read the dialog's views.
     */
    private View trackInfoView;
    int defaultColor = -1;
    /**
     * Vertical scroll of the track info dialog, saved on rotation and reapplied by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2; they are written by the info callbacks,
     * saved in onSaveInstanceState and restored in onCreate so an open dialog survives recreation,
     * and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo" so a recreated activity knows a fetch was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds whichever fetch is running (StreamInfoTask, AssetInfoTask or RemoteInfoTask) so the
     * progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose info fetch failed; isNewHtmlUrl compares against it so the same URL is
     * not fetched again. volatile makes a write from a task callback visible to the thread that
     * reads it next.
     */
    volatile String lastBadHtml;
    /**
     * Restored from the bundle and recomputed in onCreate unless the manager is busy and a bundle
     * exists; when true, onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit auto-play track is pending, the service connection and
     * refreshPlaylistView start track 0; both clear it once used.
     */
    private boolean autoExpandPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the refresh action was removed from the menu, which makes
     * startRefreshAnimation defer the animation instead of expanding an item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found, and it is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show track details; both dialog buttons clear it, and
     * onSaveInstanceState reads the live scroll position only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no request is pending; otherwise 1, 2 or 3, which is both the context menu group
     * and the permission request code, mapping to ringtone, notification and alarm.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track index passed as the type argument of setAsWithPermission and
     * requestWriteSettingsPermission; -1 means none. Both pending fields are cleared together on
     * every deny, cancel or completion path.
     */
    private int pendingRingtoneType = -1;
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * These views are looked up lazily by id; onStop nulls the title view and seek bar so they are
     * found again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast reused by showToast, whose text is replaced on each call.
     */
    private Toast toast = null;

    private int tintColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background of the controls bar, taken from onToolbarSwatchReady when it reports a colour
     * other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; saved and restored with instance state, and compared to
     * the no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;

    /**
     * serviceBound and bindingPending together keep onStart from issuing a second bind while one
     * is live or in flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * These flags gate both the entries onCreateItemContextMenu adds and the handling in
     * onContextItemSelected; with the values shown only the share entry appears.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each blinkHelper run to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that constructed the
     * activity; the info callbacks use it for dialog changes.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; consumed once by
     * whichever of onServiceConnected or refreshPlaylistView sees the service and playlist first.
     */
    private int autoPlayTrack = -1;

    /**
     * Registered in onStart for the ringtone-set and error actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's playlist and is pushed to the service, a failed load starts an expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: sync is true when the service is bound
                // and holds either no playlist or one matching the old activity playlist. Example:
                // service playing another station list gives false, so the service keeps its own
                // playlist.
                boolean sync = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    sync = false;
                }
                // Repeat is forced OFF on every loaded playlist, while shuffle follows the saved
                // preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode reads the saved preference, so a loaded playlist keeps the
                // chosen shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static getter, not through the
                // intent.
                Playlist loadedPlaylist = Radio13982_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update existing playlist with settings
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service's current track is copied onto the new
                    // playlist before the list is redrawn and the playlist saved back through the
                    // manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a load onto a paused player the time display stops blinking.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding a fresh playlist from resources, which
                // also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as PLAYLIST_LOADED, except that nothing is saved from here.
                boolean sync = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    sync = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio13982_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Update existing playlist with settings
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never outlives
                // the expansion.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws IllegalArgumentException for a
                // name PlaylistStatus does not declare.
                String value = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        // Only an expansion error needs handling here, to end the refresh
                        // animation started by expandPlaylist.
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

    /**
     * Runs on a worker thread to reconcile the cache service's record for each playlist track with
     * the files on disk and, when the audio service is bound, with the playback state;
     * onPostExecute redraws the list if any record changed. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio13982 activity;

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            // Reads the activity's fields directly from the worker thread rather than taking
            // copies.
            Playlist tracks = activity.playlist;
            boolean updated = false;
            if (tracks != null && activity.audioCacheService != null) {
                // Both settings are read once per run; with caching off every complete record is
                // treated as having no file.
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean precachingEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // Playback states are written only for a track of the playlist the service is
                    // playing; otherwise a placeholder item stands in as the current item.
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (playlistActive) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked per track, so cancel(true) from onStop ends the loop between
                        // tracks.
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentPlaying = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked complete loses that mark when caching is off or
                                // its file is gone. Example: caching on, file deleted by the user,
                                // so setComplete(uri, false) and updated becomes true.
                                if (cacheItem.complete) {
                                    // File is marked complete, but may be missing
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // A finished download not yet marked complete is promoted if
                                    // its file exists, or reset to NONE if not; either way the
                                    // list needs a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                            activity.audioCacheService.setComplete(uri, true);
                                        } else {
                                            // Downloaded file missing
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only with auto-download on, and never
                                // for live streams or uncacheable items.
                                if (precachingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !currentPlaying) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (playlistActive && currentPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is checked; the continue
                    // statements skip updated for records that needed no change.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    // File is marked complete, but may be missing
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                            activity.audioCacheService.setComplete(uri, true);
                                        } else {
                                            // Downloaded file missing
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean updated = (Boolean) obj;
            // A cancelled task leaves the list untouched even if the background pass finished.
            if (isCancelled()) return;
            // A full notifyDataSetChanged is used because any number of rows may have changed.
            if (updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reflects the audio service's broadcasts in the controls bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless this playlist is the one the service is playing,
            // so another screen's playback does not move these controls.
            if (!isPlaylistActive()) return;
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // A STATE_CHANGED broadcast must carry a valid state name in the STATE extra,
                // since valueOf is applied to it directly.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing shows the pause button, blinks the time and resets the position to
                    // 0:00 while the title takes the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop nulls it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title unless it already shows the no_track
                        // text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also schedules progressUpdater, which advances the time
                        // each second.
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and stops the blink, leaving the time view
                        // in whatever state the last blink set.
                        updateControlButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Refresh list to show current playlist state
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches set the time text from SEEK_POSITION; the seek bar is moved only
                // when present.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped is blanked if a real title is shown. Example: statusText "Song A",
                // service stopped, new text "Song B" gives "".
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                }
                setTrackTitle(value);
            } else if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Connects to the audio service, then decides which playlist object both sides use and runs
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service comes from a reference held by the binder, so audioService can still be
            // null, which the following checks allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Do UI setup
            updatePlaybackUi();
            // Clear blink if playlist is paused
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.stop();
                }
            }
            // Synchronize with audioService
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist is replaced with this one, with autoPlay
                // switched off. A non-empty playlist is taken over only when it matches.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Store our playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the service's version of the playlist if it is the same playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Refresh list adapter
                        PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An auto-play request plays only when the service is stopped, or paused on a
                // different playlist, so it never interrupts playback; it is consumed either way.
                // Example: AutoPlayTrack 2 while the service plays this list keeps playing and
                // drops the request.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoExpandPending = false;
                } else if (autoExpandPending) {
                    playTrack(0);
                    autoExpandPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service, loads its record files and starts a CacheSyncTask against the
     * current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The sync task is started only after both file calls return.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio13982_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio13982.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // adSession is dropped together with the cache connection.
            adSession = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio13982_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main provides the views looked up later, including the recycler, the controls stub
        // and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for a track: the title, then artist, album and year in parentheses as
     * far as present, then the uri for a remote item, all wrapped in the listening_to string.
     * Example: "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)".
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            String trackArtist = audioItem.artist;
            String trackAlbum = audioItem.album;
            String trackYear = audioItem.year;
            if (trackTitle != null && trackTitle.length() > 0) {
                // found marks a non-empty artist.
                boolean found = false;
                if (trackArtist != null && trackArtist.length() > 0) {
                    found = true;
                }
                boolean hasAlbum = false;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }
                // Append artist, album and year in parentheses
                title = trackTitle;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and commas go only between present parts.
                if (found || hasAlbum || hasYear) {
                    title += " (";
                    if (found) {
                        title += trackArtist;
                        if (hasAlbum) {
                            title += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            title += ", " + trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            title += trackAlbum;
                            if (hasYear) {
                                title += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            title += trackYear;
                        }
                    }
                    title += ")";
                }
                // A remote item also gets its uri after a space so the shared text points at the
                // stream.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // Track doesn't have a title
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Request 50 is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            // User returned from the system settings screen - check results
            if (!canWriteSettings()) {
                // Permission denied
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            } else {
                // System modifications are permitted - retry operation
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    setAsWithPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            }
        }
        // Called for every request code so the base class still sees its own results.
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects, then stores it under PLAYLIST_MODE, where getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode sees the new value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service gets the mode through its setter while the local playlist field is set directly;
     * the value is stored under REPEAT_MODE, yet playlists built or loaded here start with repeat
     * OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false,
        // which blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request before checking the storage permission, so onRequestPermissionsResult or
     * a dialog callback can finish or clear it later; the request code doubles as the permission
     * request code.
     */
    private void setAsWithPermission(int permissionRequest, int type) {
        pendingPermissionRequest = permissionRequest;
        pendingRingtoneType = type;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            // We have permission to write to external storage - perform modification
            switch (permissionRequest) {
                case 1:
                    setTrackAs(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        } else {
            // Ask permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Describe to user why we need this, then request again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons of showConfirmDialog, so which
                                // tells them apart.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code is reused so
                                        // onRequestPermissionsResult can map the grant back to the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Radio13982.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed - request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play intent so the track
                    // index refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex() may be -1 when no track is current; the value is passed
                    // through unchanged.
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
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
                // With this playlist active the service moves to the previous track; otherwise
                // only the local cursor moves and the list redraws, with nothing played.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Manual advance is requested, as opposed to the automatic step at the end
                        // of a track.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;
                if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                    // SEQUENTIAL, each with its toast.
                    shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist
                    // or no mode it counts as OFF, so the first tap gives ONE_TRACK.
                    repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title explicitly
        setToolbarTitle(R.string.Radio13982_activity_title);
        // Inflate the radio controls bar
        ViewStub mc = (ViewStub) findViewById(R.id.music_controls);
        if (mc != null) {
            mc.setLayoutResource(R.layout.radio_controls);
            mc.setInflatedId(View.NO_ID);
            View c = mc.inflate();
            if (c == null) {
                mc.setVisibility(View.GONE);
            }
        }
        // Click handlers for the playback controls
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
        // Set up the track list
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not depend on its contents, which lets RecyclerView skip some layout
        // work.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // -1 marks defaultColor as not resolved yet. It is later passed to
        // StationNames.getName for the fallback share text.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }
        // Start by processing saved state if it exists
        boolean trackHasInfo = false;
        // Keys match those written in onSaveInstanceState.
        if (bundle != null) {
            // trackHasInfo is true when the info dialog was open or a fetch was pending, which
            // later shortens the playlist load age to 0.
            trackHasInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackHasInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // setTrackTitle also stores the text back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Check for intent extras
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request; onServiceConnected or refreshPlaylistView consumes
            // any other value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Initialize autoExpand
        autoExpandPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file while a
        // fixed one is built from resources at once; when busy, its result arrives later as a
        // broadcast to playlistReceiver.
        if (!Radio13982_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13982_track_types, R.array.Radio13982_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; the value is passed to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = 24 * 60 * 60 * 1000L; // 24 hours
                if (showingTrackInfo || trackHasInfo) {
                    // A track info dialog is open or being prepared; use any saved playlist immediately
                    maxAge = 0L;
                }
                loadSavedPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built in place from four resource arrays with the
                // same title, modes and id expandPlaylist uses, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.title = "Radio13982/radio_playlist_19";
                expander = expander.fromResources(this, R.array.Radio13982_track_files,
                    R.array.Radio13982_track_titles, R.array.Radio13982_track_descriptions,
                    R.array.Radio13982_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // We're loading or expanding the playlist
            if (bundle == null) {
                // Determine if we may refresh the stream files in playlist on demand
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13982_track_types, R.array.Radio13982_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner runs only for an expansion, not for a load or save.
            if (Radio13982_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is stored once at creation.
            displayRotation = display.getRotation();
        }
        // Ensure view reflects current Theme
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog = null;
        ProgressDialog progress;
        switch (dialogType) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // OK
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        // Back button
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            }
            case 3: {
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the running fetch and removes the dialog
                        // so the next showDialog(3) builds it again; without a task the cancel
                        // only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Radio13982.this.removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogType);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            item = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // With refreshMenuItem now set, startRefreshAnimation expands it and clears
            // progressRunning.
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // blinkHelper is stopped before the base class tears the activity down.
        blinkHelper.stop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // This item only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Allow user to refresh expandable playlist cache (streams)
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Menu shuffle changes are silent: no toast text is passed.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are marked handled only when a playlist exists.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String msg = null;
                String title = "";
                // Share text comes from the service's now-playing text while it has a track, plus
                // the uri of a remote item; otherwise from the playlist's current item; otherwise
                // the station name at defaultColor. Example: remote stream with text "Song" gives
                // the listening_to text for "Song", a space and the stream uri.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else {
                    // Playback is not active, so build playlist info
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                msg = title;
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the list position
        saveScrollPosition();
        // Cleared on pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, shoutcast, description) shows its
            // heading, divider and text only for a non-empty value and hides all three otherwise;
            // the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout is done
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Captured as final so the callbacks below report the item the fetch was started for.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams query the stream server unless that URL failed before, in which
                // case the dialog shows with empty stream info at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtmlUrl(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 trackResult) {
                                Radio13982.this.showTrackInfo(audioItem, trackResult);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Remembering the failed URL makes the next request for it skip
                                // the network fetch.
                                Radio13982.this.lastBadHtml = url;
                            }
                        };
                        trackInfoTask = new StreamInfoTask(callback);
                        trackInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        // Each callback closes the progress dialog through handler before showing
                        // the details dialog or an error toast.
                        public final void trackInfoDialogOpened(AudioItem audioItem) {
                            pendingTrackItem = audioItem;
                            if (audioItem != null) {
                                if (Radio13982.this.handler != null) {
                                    Radio13982.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio13982.this.removeDialog(3);
                                        }
                                    });
                                }
                                Radio13982.this.showDialog(2);
                            }
                        }

                        public final void trackInfoError(AudioItem audioItem, String msg) {
                            pendingTrackItem = audioItem;
                            if (audioItem != null && Radio13982.this.handler != null) {
                                Radio13982.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio13982.this.removeDialog(3);
                                        // Use generic error message
                                        int msgId = R.string.track_info_not_found;
                                        // The error text passed in is not shown; the user always
                                        // sees the generic not-found message.
                                        Toast.makeText(Radio13982.this, msgId, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            if (audioItem != null) {
                                trackInfoTitle = audioItem.title;
                                // An empty msg hides the stream section for non-stream tracks.
                                String msg = "";
                                // A null result leaves artist, album and year empty, which hides
                                // those sections.
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoDescription = audioItem.description;
                                // Set before posting so onPrepareDialog fills the dialog when
                                // showDialog(2) runs.
                                showingTrackInfo = true;
                                if (handler != null) {
                                    final String finalMsg = msg;
                                    Radio13982.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoShoutcast = finalMsg;
                                            pendingTrackItem = null;
                                            trackInfoTask = null;
                                            showDialog(2);
                                        }
                                    });
                                }
                                isNewHtmlUrl(audioItem.uri);
                            }
                        }
                    };
                    // Asset tracks read tags from a descriptor opened in the app's assets; any
                    // other track is fetched by URI.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Find asset URI
                            String assetUri = audioItem.uri;
                            String folderUri = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when set. Example: folder "radio",
                            // uri "a.mp3" gives "radio/a.mp3".
                            if (folderUri != null && !"".equals(folderUri)) {
                                assetUri = folderUri + '/' + assetUri;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which the catch turns into a toast.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetUri);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio13982.this, R.string.general_file_error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            // Returns after queuing the dialog removal so no task is left
                            // referenced.
                            return;
                        }
                    } else {
                        RemoteInfoTask streamTask = new RemoteInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones setAsWithPermission requests; an empty grantResults, as after
        // an interrupted prompt, is treated as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those handed to the base class.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // 86,400,000 ms fits in an int and widens to long for loadSavedPlaylist.
            int maxAge = 24 * 60 * 60 * 1000; // 24 hours
            AdManager.refresh();
            PlaylistStatus status = Radio13982_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows details; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the same player type value 3 that each setPlaylist call here
            // assigns.
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind is issued on each start, and cacheConnection sets cacheBound when it
        // connects.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it (the playlist one once there is a playlist) and nulls the field, so no receiver is
        // registered twice.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Uses whatever audioService reference is held; does nothing when it is null.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save playlist if necessary, if not saving or expanding
        if (playlistExpandable && playlist != null && !Radio13982_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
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
        // Kept registered while the playlist is still loading, so its result is not missed.
        if (playlistReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear cached views
        trackTitleView = null;
        // Cleared so the next start finds these views again by id.
        seekBar = null;
        // Collapses any refresh action view and clears progressRunning.
        stopRefreshAnimation();
    }

    /**
     * Chooses the tint for the controls: an explicit colour is used as given, -1 takes the text
     * colour of the toolbar theme, and the accent colour is derived from the tint; the tint is
     * then applied to the three buttons and two text views.
     */
    private void applyThemeColor(int toolbarColor) {
        int resolvedAttr;
        // Set theme color, falling back to the toolbar theme
        if (toolbarColor == -1) {
            resolvedAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute and -1 passed, tintColor keeps its previous value.
            if (resolvedAttr != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolvedAttr));
                tintColor = toolbarColor;
            }
        } else {
            tintColor = toolbarColor;
        }
        accentColor = tintColor;
        resolvedAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resolvedAttr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resolvedAttr), tintColor);
        }
        // Apply tintColor to controls
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            // SRC_IN recolours the icon's opaque pixels with the tint.
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no toolbar colour, so the controls bar keeps its background, but the text
        // colour is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Change the color of the track controls section
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem != null) {
            menu.setHeaderTitle(currentItem.title);
            // The info entry is added only when the row has an item.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed) {
            // The ringtone entry also needs a phone-capable device.
            if (hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An item id of -1 is not a track entry, so the base class handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean isPlaylistActive = false;
        AudioItem audioItem = null;

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Setting a sound needs the system write-settings permission first, then the
                    // storage permission.
                    if (canWriteSettings()) {
                        setAsWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    int errorMsgId = -1;
                    String title = "";
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.getItem(trackIndex);
                        if (audioTrack != null) {
                            title = buildTrackLabel(audioTrack);
                            // The station name fallback is used when the label is empty.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            errorMsgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorMsgId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // showDialog(3) leads to onPrepareDialog, which starts the fetch for this
                        // item.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // RequestCodes.next(). PendingIntent identity ignores extras, so two
                        // intents with equal action, component and request code would collapse
                        // into one and the second would carry the first one's extras.
                        int requestCode = RequestCodes.next();
                        Playlist cachePlaylist = playlist;
                        String trackTitle = audioItem.title;
                        // Intent that plays the track once it has been downloaded
                        intent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null) {
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio13982_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", trackTitle);
                        }
                        // The load intent is wrapped with its own request code so it cannot
                        // collapse into the play intent.
                        Intent loadPlaylistIntent = Radio13982_PlaylistManager.createLoadIntent(this,
                                "Radio13982_playlist.json");
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // Initiate download and autoplay of track
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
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
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    // Queues a plain download with autoplay off; live streams and uncacheable
                    // tracks are skipped.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 15:
            case 14:
                // Play the selected track
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    isPlaylistActive = playlist.matches(audioService.getPlaylist());
                    // Pause and stop act only on the track that is current in the playlist the
                    // service plays.
                    if (isPlaylistActive && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    isPlaylistActive = playlist.matches(audioService.getPlaylist());
                    if (isPlaylistActive && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                boolean canUpdate = false;
                // For the current track the service position is reset as well as the stored
                // progress; for any other track only the stored progress is set to 0; the list
                // redraws when either happened.
                if (audioService != null && playlist != null) {
                    isPlaylistActive = playlist.matches(audioService.getPlaylist());
                    if (isPlaylistActive && playlist.isCurrentIndex(trackIndex)) {
                        canUpdate = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Take the current track back to its start
                        audioService.resetPosition();
                        // Reset position
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(trackIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        // Track is not playing - simply reset position
                        canUpdate = true;
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    if (canUpdate) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Without the bound service the delete goes through a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void showToast(String text) {
        // Empty text shows nothing; otherwise the shared Toast's text is replaced and shown.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks, in order, external storage, a playlist, a valid index, a non-live track and, for a
     * ringtone, a phone, then passes the item, folder and type to SetRingtoneService; each failure
     * shows its own toast.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSetAsTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", trackItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSetAsTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener is attached to both buttons; callers switch on which.
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void requestWriteSettingsPermission(final int permissionRequest, final int type) {
        // Records the pending request, then asks the user to allow modifying system settings; OK
        // opens the settings screen for this package with request code 50, which onActivityResult
        // handles.
        pendingPermissionRequest = permissionRequest;
        pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show System Settings for Self-Modify permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package so the settings screen
                                // opens for it.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Returns "radio_event" from EVENT_TYPE.
     */
    private static String getEventName() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    private String getSetAsTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name and throws for any other value;
        // setTrackAs passes only the three RingtoneManager constants.
        int msgId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
        }
        if (msgId != -1) {
            return getString(msgId);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    /**
     * Seeds the manager with an empty shell playlist carrying title, modes and id, then starts an
     * EXPAND of the four resource arrays, saved afterwards to the playlist file; the result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio13982_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.title = "Radio13982/radio_playlist_19";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The shell is handed over through the manager's static setter before the service starts.
        Radio13982_PlaylistManager.setCurrentPlaylist(expander.build());

        // For resources (expanding static embedded resource playlist)
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13982_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13982_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13982_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13982_track_types);

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13982_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Start progress Animation
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * after that, restores the scroll position, then runs a pending auto-play.
     */
    private void refreshPlaylistView() {
        boolean isActivePlaylist;
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio13982));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            // Sync player with UI if necessary
            isActivePlaylist = playlist != null && audioService != null;
            if (isActivePlaylist) {
                // Do auto-start if it did not happen earlier
                if (autoPlayTrack >= 0) {
                    isActivePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoExpandPending) {
                    isActivePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending there is nothing to clear.
                    return;
                }
                autoExpandPending = false;
            }
        }
    }

    private void restoreScrollPosition() {
        int listIndex;
        // getPreferences uses a file private to this activity, separate from the shared settings
        // file.
        SharedPreferences preferenceData = getPreferences(MODE_PRIVATE);
        if (preferenceData != null) {
            listIndex = preferenceData.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferenceData = getPreferences(MODE_PRIVATE);
            if (preferenceData != null) {
                SharedPreferences.Editor editor = preferenceData.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are stored alongside the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getSettingsPreferences() {
        // Settings file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from the stored preference first, then the playlist, then the service,
     * with SEQUENTIAL as default; valueOf throws on a stored name ShuffleMode does not declare.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", null);
            if (value != null) {
                result = Playlist.ShuffleMode.valueOf(value);
            }
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // Return default
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * With the refresh item present its action view expands now and progressRunning is false;
     * otherwise progressRunning is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean refreshImmediate = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshImmediate = false;
        }
        progressRunning = refreshImmediate;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Sets the local cursor, then sends a play request only when the adapter has an item at the
     * index and the service is bound; without the service only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Look up the track title view again so the title gets refreshed
            trackTitleView = null;
            // When not bound, the play intent is also used for a bind, whose connection callback
            // refreshes the UI.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is already bound; so manually update UI
                updatePlaybackUi();
            }
        }
    }

    /**
     * Swaps play and pause visibility: pause shows only while a track is active and this playlist
     * is the service's.
     */
    private void updateControlButtons(boolean trackActive) {
        trackActive = trackActive && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (trackActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (trackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes title, time and buttons only while this playlist is the service's; the title is
     * set only when its view has not been looked up yet.
     */
    private void updatePlaybackUi() {
        int seekPosition;
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    seekPosition = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // While playing, progressUpdater starts updating the time one second later.
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updateControlButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadSavedPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.action.LOAD", null, this,
            Radio13982_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13982_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13982.PlaylistManager.action.SAVE", null, this,
            Radio13982_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13982_playlist.json");
        Radio13982_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and its playlist matches this one.
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private boolean isNewHtmlUrl(String url) {
        // A null URL counts as not new, and only the single last failed URL is remembered.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String filename) {
        // Requires the bound cache service and a non-empty name before resolving the file path and
        // checking it exists.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    // Brings the service's playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no playlist in the service the loaded one is simply installed.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds another copy of the same playlist, its current
                // track is carried over to the loaded copy. The track is looked up by item first
                // and then by file uri. If no match is found, the index is -1, isValidIndex rejects it
                // and the loaded playlist keeps its own index. A playlist with another id
                // returns early and leaves the service untouched.
                if (servicePlaylist != loadedPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem targetItem = audioService.getCurrentItem();
                        if (targetItem != null) {
                            // Find target item
                            currentIndex = loadedPlaylist.indexOf(targetItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(targetItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied from the service even when both sides hold the same
                // object.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the time, and the seek bar when present, from the service position, and reposts
     * itself every 1000 ms while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int seekPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // A position of -1 is passed to the seek bar as is while the time shows
                        // 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the repost goes through the time view.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void setTrackTitle(String text) {
        // Stored first so saved state keeps the text even when the view is not found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Handles a stream info result: clears the task and pending item, then on handler fills the
     * dialog fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio13982.this.removeDialog(3);
                    String msg;
                    // The empty result is recognised by identity with TrackInfo2.empty(); for it
                    // only the title and description are shown.
                    if (trackResult != null && trackResult != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line.
                        // Example: "Station" and "Song" give "Station", two line separators, then
                        // "Song".
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The message has five lines: status, current listeners and unique listeners,
                        // peak, max and bitrate.
                        msg = getString(trackResult.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners))
                                + newline + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(trackResult.peakListeners))
                                + newline + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(trackResult.maxListeners))
                                + newline + getString(R.string.metadata_bitrate,
                                        Integer.valueOf(trackResult.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        msg = "";
                    }
                    trackInfoShoutcast = msg;
                    // Stream info has no artist, album or year, so those sections hide, and the
                    // scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtmlUrl(audioItem.uri);
                }
            });
        }
    }

    // Toggles the visibility of currentTimeView to make it blink
    private BlinkTimer blinkHelper = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                // Each run flips the time view: a false blinkVisible hides it and the next run
                // shows it.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
}
