/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks download state. Loading, expanding and
 * saving the playlist are handed to Radio13959_PlaylistManager as started-service intents. Results
 * come back as local broadcasts: AudioServiceReceiver updates the controls, seek bar and title,
 * and PlaylistManagerReceiver swaps in the new Playlist and syncs it into the service. The
 * playlist field is shared by the UI, the service connection and the background CacheSyncTask,
 * which reconciles cache entries with files on disk and with the current playback state. Services
 * are bound and receivers registered in onStart and released in onStop; setting a track as
 * ringtone, notification or alarm sound passes a write-settings check and then a
 * storage-permission check before SetRingtoneService starts.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own transport buttons and as the row-click and
 * row-context-menu listener of the PlaylistAdapter it creates in refreshPlaylistView, which is why
 * it passes itself three times to the adapter constructor.
 */
public class Radio13959 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bound playback service, assigned in onServiceConnected and set to null only in onDestroy;
     * onStop unbinds without clearing it, so most callers test only for null, not serviceBound.
     */
    private AudioService audioService;

    private static boolean autoStartEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with this activity.
     */
    private static ParentChecker parentReachabilityChecker = new ParentChecker();

    // Dialog ids used with showDialog/removeDialog
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this id does more than display a spinner: onPrepareDialog reacts to it by starting
     * the track-info fetch for pendingTrackInfoItem, and showTrackInfo removes it when the result
     * arrives.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * continues into the storage-permission step. It stays apart from the permission request codes
     * 1 to 3 used with requestPermissions.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Sound types sent to SetRingtoneService; getSoundTypeName turns them into labels and throws
     * for any other value. They are not the permission request codes: alarm is 4 here but 3 as a
     * request code, so checkStoragePermission and onRequestPermissionsResult translate through a
     * switch.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra each time this screen
     * hands the service a playlist or a play, download or stop request.
     */
    private static final int PLAYER_TYPE_LOCAL = 3;

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day; loadPlaylist sends it as the MAX_AGE_MILLISECS
     * extra from onCreate and onRestart, while onCreate sends 0 instead when it is restoring a
     * track-info dialog.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyThemeColor
     * replaces it, and secondaryColor starts from it before the theme accent is looked up.
     */
    private int currentTextColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBinding marks a bind already requested, so onStart and playTrack do not bind the
     * playback service twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * tests them again before acting, so an entry arriving while its flag is false does nothing
     * but still counts as handled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the toolbar share action is forced to show as an action button with the share
     * icon; when false, onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareActionVisible = true;
    /**
     * Flipped by the blink runnable on every tick right after it is applied, so consecutive ticks
     * alternate the time view between visible and invisible.
     */
    private boolean indicatorVisible = false;
    /**
     * A Handler built in a field initializer takes the looper of the thread creating the activity,
     * the main thread, so runnables posted here by showTrackInfo and the asset-error path run on
     * the main thread whichever thread posts them.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display as read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
     * onServiceConnected or refreshPlaylistView, whichever first runs with both a playlist and a
     * service, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and,
     * when the playback service is bound, with what the service is playing. It returns Boolean
     * true when it changed any entry, and onPostExecute then redraws the whole list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; must be assigned before execute, since doInBackground dereferences it
         * without a check.
         */
        Radio13959 radio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Set whenever an entry is rewritten or the current item's state is pushed, so a pass
            // that changes nothing skips the redraw.
            boolean result = false;
            // Without both a playlist and a bound cache service nothing is checked and false is
            // returned.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Both preferences are read once per pass; a change while the loop runs takes
                // effect on the next pass.
                final boolean storageEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                // With the playback service available the loop also corrects playing states; the
                // else branch further down does only the file checks.
                if (radio.audioService != null) {
                    // Compared with isSamePlaylist rather than by reference. When the lists
                    // differ, isSamePlaylist alone sends every PLAYING or STREAMING entry to
                    // STOPPED below and keeps the current-item block at the end from running.
                    boolean isSamePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = (isSamePlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // Checked before each item so the cancel(true) issued in onStop ends the pass
                    // between items rather than after the whole list.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items without a cache entry skip the reconciliation; only the
                            // current-item block at the end still applies to them.
                            final boolean hasCacheItem = radio.audioCacheService.hasItem(url);
                            if (hasCacheItem) {
                                final CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    // A file counts only when caching is enabled, the stored path
                                    // is non-empty, and it resolves to an existing file. With
                                    // caching disabled, every complete entry is marked incomplete.
                                    final boolean fileExists = storageEnabled &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        result = true;
                                        radio.audioCacheService.setComplete(url, false);
                                    }
                                } else {
                                    // An entry marked DOWNLOADED but not complete is settled
                                    // either way: complete when the file is there, otherwise reset
                                    // to NONE. Both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        result = true;
                                        final boolean fileExists = storageEnabled &&
                                                radio.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileExists) {
                                            radio.audioCacheService.setComplete(url, true);
                                        } else {
                                            radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only when auto-download is on
                                // and the item is cacheable and not a live stream.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        result = true;
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // This block sits outside the cache-entry test, so the current item
                            // gets STREAMING, PLAYING or PAUSED from the service even when it had
                            // no entry before; a stopped service leaves its state untouched. For
                            // example, an item the service reports as playing and streaming is set
                            // to STREAMING.
                            if (isSamePlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file checks as the branch above, without the playback-state
                    // corrections, since there is no service to ask.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean hasCacheItem = radio.audioCacheService.hasItem(url);
                            if (hasCacheItem) {
                                final CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    final boolean fileExists = storageEnabled &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        result = true;
                                        radio.audioCacheService.setComplete(url, false);
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        result = true;
                                        final boolean fileExists = storageEnabled &&
                                                radio.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileExists) {
                                            radio.audioCacheService.setComplete(url, true);
                                        } else {
                                            radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                if (radio.audioCacheService != null) {
                }
            }
            // Boxed because the raw AsyncTask type passes results as Object; onPostExecute unboxes
            // it.
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final boolean status = ((Boolean)o).booleanValue();
            // Only a pass that changed something and was not cancelled redraws;
            // notifyDataSetChanged is used because any row may have changed.
            if (!isCancelled()) {
                if (status) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /**
     * The pass currently running or last started; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder carries a reference to the service; the result is checked for null before
            // it is used below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and play/pause state as soon as the service is known.
            updateNowPlayingUi();
            if (audioService != null) {
                // A service already paused on this list gets its blinking stopped here, as the
                // Paused broadcast branch does.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                }
            }
            // Decides which Playlist object both sides share. If the service holds a non-empty
            // list equal to this one, the activity adopts the service's instance, so current index
            // and state are shared; if the service has no list or an empty one, it is given this
            // one; a different non-empty list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist listeningPlaylist = audioService.getPlaylist();
                if (listeningPlaylist != null && listeningPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(listeningPlaylist)) {
                        playlist = listeningPlaylist;
                        audioService.playerType = PLAYER_TYPE_LOCAL;
                        audioService.setAutoPlay(false);
                        // recyclerView is set in onCreate, before onStart requests any bind, so
                        // only the adapter can be absent here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listeningPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_LOCAL;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay request plays only if the service is stopped, or paused on a
                // different list. For example, AutoPlayTrack 2 with the service stopped calls
                // playTrack(2); with the service playing anything, nothing starts. The request is
                // cleared in both cases, together with playFirstOnConnect.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // Only the flag changes; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    /**
     * Bound cache service, set in cacheServiceConnection; when it is null, the context-menu
     * download and delete actions fall back to started-service intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * True between onServiceConnected and onStop or a disconnect; onStop unbinds only when it is
     * set.
     */
    private boolean cacheServiceBound;
    private CacheConnection cacheLoadTask;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Both calls run before the sync task starts, so the pass sees the entries as they
            // stand after the shared file is selected and this screen's file is merged.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio13959_cache.dat");
            // A fresh task on every connection, since an AsyncTask instance can execute only once;
            // its radio field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio13959.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // Only the flags change; audioCacheService keeps its old value.
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Each receiver is created and registered in onStart when its field is null, and unregistered
     * and nulled in onStop; playlistManagerReceiver may outlive onStop and is then released in
     * onDestroy.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Toggles the time view on each BlinkTimer tick: it applies indicatorVisible and then flips
     * it. Ticks before the time view has been found do nothing, and indicatorVisible is not
     * flipped then.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((indicatorVisible) ? View.VISIBLE : View.INVISIBLE);
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Starts blinking only when the time view is known, and makes it visible at once whatever
     * indicatorVisible holds.
     */
    private void startBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only stops the ticks; the time view keeps whatever visibility the last tick gave it.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Used for the Stopped state; seekBar may have been nulled by onStop, so it is looked up again
     * first.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reacts to playback broadcasts only while the service holds a list equal to this screen's;
     * otherwise, for example while another screen's list plays, every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and the service's now-playing text, starts
                    // blinking and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and blanks the title unless it already
                    // reads no_track, so a stopped player shows no old track title.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    // updateNowPlayingUi also schedules progressUpdater, which then refreshes the
                    // position each second while playing.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Row appearance depends on playback state, so every state change redraws the
                // whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0; with no seek bar found, only the time
                // text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Otherwise, while the service is stopped,
                // the text is blanked unless the title currently reads no_track: text "Song A"
                // arriving while the title shows "Song B" ends as "", while a null statusText lets
                // "Song A" through.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String errorString = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitleText(errorString);
                }
            }
        }
    }

    /**
     * Last text passed to setTrackTitleText, kept even when the view is absent; it is saved in
     * instance state and compared against no_track by the Stopped checks.
     */
    private String statusText;
    /**
     * View references are found lazily; onStop nulls seekBar and trackTitleView, and playTrack
     * nulls trackTitleView, so the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last title colour from onToolbarSwatchReady other than -1, used as the background of the
     * music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Holds the result of StationNames.getDefaultIndex, fetched once in onCreate while it is still
     * -1, and is passed to StationNames.getName for the fallback share text.
     */
    int defaultAccentColor = -1;
    /**
     * Request code (1 to 3) and row position of a ringtone, notification or alarm request in
     * progress, both -1 when none. They survive the confirmation dialog and the system settings
     * screen, and every path that finishes or abandons the request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Named preferences file, opened with mode 0 (private), holding PLAYLIST_MODE and REPEAT_MODE;
     * it is separate from the per-activity getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", 0);
    }

    /**
     * Runs its checks in a fixed order, each failure ending in a long toast: external storage
     * mounted, a playlist present, a valid index with an item, not a live stream, and for
     * ringtones a phone. Only then is SetRingtoneService started with the item, the playlist
     * folder and the type.
     */
    private void setTrackAs(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // isPhoneAvailable is false only when a TelephonyManager exists and reports
                    // PHONE_TYPE_NONE; notification and alarm sounds are still allowed then.
                    if (!isPhoneAvailable()) {
                        if (type == TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their label strings; any other value
     * throws IllegalArgumentException, for example 3 gives "Invalid type: 3".
     */
    private String getSoundTypeName(final int type) {
        int resId;
        switch (type) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Marks the index as current, then reads the item from the adapter, not the playlist, so the
     * adapter must already be set. Nothing starts when the adapter has no item there or the
     * service is not bound yet; otherwise the service gets this list and a play intent carrying
     * TRACK_INDEX.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService !=null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_LOCAL;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updateNowPlayingUi write the title again, since
                // it sets the title only when trackTitleView is null.
                trackTitleView = null;
                // Flag 1 is BIND_AUTO_CREATE; a bind is requested only when no connection exists,
                // otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, 1);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Texts and scroll offset of the track-info dialog, filled by showTrackInfo, read by
     * onPrepareDialog and carried through onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch was asked for; it is saved as a
     * Parcelable and cleared when the result is shown, the fetch fails or the progress dialog is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch (stream, asset or remote task); cancelled with interruption when the
     * progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set false in onCreate; when true, the first connection or refresh that has both a playlist
     * and a service starts track 0.
     */
    private boolean playFirstOnConnect;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * volatile, so a value written on one thread is seen by reads on another; saved and restored
     * with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null url different from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream is queried: when the stream's uri equals lastBadHtml, the dialog shows
     * empty info straight away.
     */
    private boolean isNewBadHtml(final String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Clears the task and pending item first, so a later progress-dialog cancel or state save does
     * not act on a finished fetch, then does all dialog work in a runnable on mainHandler so it
     * runs on the main thread whatever thread calls it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null info and the TrackInfo2.empty() instance both count as no info; the
                    // comparison is by reference.
                    boolean hasInfo = ((info != null) && (info != TrackInfo2.empty()));
                    if (hasInfo) {
                        String br = System.getProperty("line.separator");
                        // With a song title, the title reads: the title, a blank line, then the
                        // song title.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (
                                item.title + br + br + info.getSongTitle()) : item.title;
                        // Status lines are joined with the platform line separator: online or
                        // offline, current and unique listeners, peak, maximum, then bitrate, five
                        // lines in all.
                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += br + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += br + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += br + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += br + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // returns without filling the view while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the item's title followed by the non-empty parts of album, artist and year in
     * brackets, appends the uri for remote items, and falls back to the uri alone when there is no
     * title. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)"; a remote item adds a space and its uri. The result is wrapped in the listening_to
     * string.
     */
    private String getTrackDescription(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (!item.isRemote()) {
                    result = title;
                } else {
                    if (title.length() > 0) {
                        result = title + " ";
                    }
                    result += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request first, so the rationale dialog and onRequestPermissionsResult can finish
     * it. The request code given to requestPermissions is the type itself (1 to 3). When
     * permission is already held, the code is translated at once: 1 to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION, 3 to TYPE_ALARM (4), and the request is cleared.
     */
    private void checkStoragePermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // The same listener serves OK and Cancel, so the button is told
                                // apart by which; anything but OK drops the request.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // pendingPermissionType is read at click time, when it still
                                    // holds the type stored above unless another request replaced
                                    // it.
                                    ActivityCompat.requestPermissions(Radio13959.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                } else {
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface arg0) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                    setTrackAs(trackIndex, TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION:
                    setTrackAs(trackIndex, TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_SETTINGS_FOR_ALARM:
                    setTrackAs(trackIndex, TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.action.LOAD", null, this, Radio13959_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13959_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, which may be separate objects,
     * then commits it to preferences so getPlaylistMode returns it later. Menu actions pass null
     * and get no toast; the shuffle indicator passes a message.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is updated through setRepeatMode. Loaded
     * and expanded playlists are given OFF by PlaylistManagerReceiver whatever is stored here.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener is attached to both buttons, so callers branch on which; back or an outside
     * touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False when either side is absent; otherwise equality is decided by isSamePlaylist, not by
     * reference.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Shows pause only when playing is true and the service holds this list; otherwise shows play.
     * For example, a true argument while another list plays still shows play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Request codes handed to requestPermissions and matched in onRequestPermissionsResult; the
     * context menu passes them into checkStoragePermission or requestWriteSettingsPermission.
     */
    private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_FOR_ALARM = 3;

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu kept the refresh action.
     * startProgressWhenReady records a start request made before that, and needRefreshAction
     * decides whether the action is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Without a menu item yet, only the flag is set; onCreateOptionsMenu then replays the start.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True from showTrackInfo until the info dialog's OK or cancel; saved in instance state and
     * required by onPrepareDialog.
     */
    boolean showingTrackInfo = false;

    /**
     * Stores the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with code 50, and onActivityResult picks up from there. Any other button or
     * cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface arg0) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means take the text colour from the toolbar theme; if that attribute is absent, the
     * previous currentTextColor is kept. secondaryColor becomes the theme accent with
     * currentTextColor as its fallback. SRC_IN tints keep each icon's alpha shape and replace its
     * colour. Views are looked up on each call.
     */
    private void applyThemeColor(int colorToUse) {
        if (colorToUse == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                colorToUse = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                currentTextColor = colorToUse;
            }
        } else {
            currentTextColor = colorToUse;
        }
        secondaryColor = currentTextColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), currentTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(currentTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(currentTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(currentTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only the write-settings screen is handled, and the outcome is judged by canWriteSettings,
     * not resultCode. When the permission now holds and a request is pending, it continues with
     * the storage step; otherwise the request is dropped. super always runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs again every 1000 ms, posted on the seek bar or, without one, on the time view, for as
     * long as the service reports playing; once playback stops, the next run does not repost. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily; without it the text is not shown anywhere.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so saved state and the Stopped checks see the
     * text even without a view.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Shared by the adapter, the receivers, the service connection and CacheSyncTask. It may be
     * replaced by the service's instance or by the manager's loaded or expanded list, and stays
     * null until one of those or the direct build in onCreate sets it.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the manager builds, saves and reloads the playlist; then onStop saves it and
     * onRestart reloads or expands it. Saved in instance state.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationRetained;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio13959_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns "radio_event": "Radio" lower-cased, followed by "_event".
     */
    private static String getEventName() {
        return (("Radio".toLowerCase()) + "_event");
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state and reads the
     * autoplay extra, then chooses how the playlist arrives: built at once from resources, loaded
     * through the manager, or, when the manager is already loading, left to its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio13959_activity_title);
        ViewStub audioStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            audioStub.setInflatedId(-1);
            View audioControlsContainer = audioStub.inflate();
            if (audioControlsContainer == null) {
                audioStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAccentColor == -1) {
            defaultAccentColor = StationNames.getDefaultIndex(this);
        }
        // True when a track-info dialog was showing or a fetch was pending; the playlist load then
        // gets a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The title is written back to the view at once; playback broadcasts may replace it
            // later.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent passedIntent = getIntent();
        if (passedIntent != null) {
            // Read on every create, recreation included, so a configuration change brings the same
            // request back; the stopped or paused checks where it is consumed decide whether it
            // plays.
            autoPlayTrack = passedIntent.getIntExtra("AutoPlayTrack", -1);
            passedIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // Skips starting a second load while the manager is already loading; the playlist then
        // arrives through PlaylistManagerReceiver.
        if (!Radio13959_PlaylistManager.isLoading(this)) {
            // A playlist that cannot be expanded is built here synchronously from the resource
            // arrays and shown at once; otherwise the refresh action is enabled and the saved JSON
            // is loaded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13959_track_types, R.array.Radio13959_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Radio13959/radio_playlist_14";
                expander = expander.fromResources(this, R.array.Radio13959_track_files, R.array.Radio13959_track_titles, R.array.Radio13959_track_descriptions, R.array.Radio13959_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
        } else {
            // On a fresh start these values are computed; on recreation they came from the bundle
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13959_track_types, R.array.Radio13959_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The animation request is deferred by startRefreshAnimation if the menu is not built
            // yet.
            if (Radio13959_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial tint from the toolbar theme; onToolbarSwatchReady may replace it later.
        applyThemeColor(-1);
    }

    /**
     * A title colour of -1 means no swatch and leaves the background alone; a body colour of -1
     * makes applyThemeColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int titleTextColor, final int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarSwatchColor = titleTextColor;
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    /**
     * The share action is forced to always show as an action with its icon, or removed. The
     * refresh action is kept only when needRefreshAction is set, and a start requested before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items are handled only with a playlist; the shuffle items change the mode but leave
     * handled false, so super also sees them. Any item not handled here goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist !=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist !=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist !=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                // Share text comes from the service when it has a track: listening_to with the
                // now-playing text unless that is no_track, then the uri for remote items.
                // Otherwise the playlist's current item is described, and if the text is still
                // empty the station name is used. Example: now-playing "X" with remote uri u gives
                // listening_to("X") followed by a space and u.
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackInfo);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item2.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = getTrackDescription(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, defaultAccentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * For the info dialog it fills each section and hides heading, divider and text when the value
     * is empty. For the progress dialog it starts the fetch for pendingTrackInfoItem, so every
     * showDialog of that id begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Returns early until showTrackInfo has set the texts, or while onCreateDialog has
                // not inflated the view.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows track_has_no_title.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    title.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; trackInfoScrollY is 0 for
                        // a new dialog or the offset saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams use StreamInfoTask unless the uri equals lastBadHtml, assets use
                // AssetInfoTask on an opened file descriptor, and everything else RemoteInfoTask
                // with the uri; each result comes back through a listener built with this activity
                // and the item.
                final AudioItem currentItem = pendingTrackInfoItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (isNewBadHtml(currentItem.uri)) {
                            pendingTrackInfoItem = currentItem;
                            StreamInfoTask.ResultListener callback = new Radio13959$ShowTrackInfoResultListener(this, currentItem);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { currentItem.uri });
                        } else {
                            showTrackInfo(currentItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = currentItem;
                        TrackInfoCallback callback = new Radio13959$ShowTrackInfoCallback(this, currentItem);
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String url = currentItem.uri;
                                final String assetFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path, so folder
                                // "f" and uri "a.mp3" open "f/a.mp3".
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    url = assetFolder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { currentItem.uri });
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed through the handler
                    // without fetching.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog; OK and cancel both
     * clear showingTrackInfo. The progress dialog's cancel interrupts the running fetch, clears it
     * and removes the dialog, so the next showDialog creates a new one; with no task set, the
     * removal is skipped.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dlg, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The saved preference wins, and a saved name that matches no constant makes valueOf throw.
     * Without one, the playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        final String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Scrolls to the listIndex saved by saveListState in this activity's own preferences, or to 0.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Ringtone, notification and alarm setting all require this before anything else.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Acts only while the service holds this list. The title is written only when trackTitleView
     * is null, which happens after onStop or playTrack cleared it, so an existing title is left
     * alone. While playing, progressUpdater is scheduled 1 s later, and the play/pause buttons
     * follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            final boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (isPlayingThisPlaylist) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    final String positionText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setCurrentTimeText(positionText);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the current track selected when it is the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service holds this very list, no index is carried over. Callers assign
                // the playlist field before calling, so playlist and newPlaylist are normally the
                // same object here.
                if (serviceList != newPlaylist) {
                    // A list the service considers different is left alone, and the method returns
                    // before setPlaylist.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item; otherwise searches the new list for that item, first by equality, then
                    // by uri. For example, index 3 holding B while the service plays C, with C at
                    // 5 in the new list, selects 5.
                    int selectedTrack = serviceList.getCurrentIndex();
                    if ((selectedTrack == -1) || (!AudioItem.areSame(serviceList.getItem(selectedTrack), audioService.getCurrentItem()))) {
                        final AudioItem currentOldItem = audioService.getCurrentItem();
                        if (currentOldItem != null) {
                            selectedTrack = newPlaylist.indexOf(currentOldItem);
                            if (selectedTrack == -1) {
                                selectedTrack = newPlaylist.indexOfUri(currentOldItem.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                // The new list takes over the service's current playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list or an equal one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_LOCAL;
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the current one and is
     * synced into the service, a failed load triggers expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            if ("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service exists and holds no
                // list or one equal to the current playlist. For example, a service playing
                // another screen's list gives false, so that list is not replaced.
                boolean updateService = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Loaded playlists always get repeat OFF and the saved shuffle mode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                final Playlist listeningPlaylist = Radio13959_PlaylistManager.getCurrentPlaylist();
                if (listeningPlaylist != null) {
                    playlist = listeningPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LOCAL;
                    }
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        stopBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the playlist is expanded from resources instead.
                expandPlaylist();
            }  else if ("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                final Playlist expandedPlaylist = Radio13959_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LOCAL;
                    }
                }
                // Stops the animation even when no expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // acts, stopping the animation.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /**
     * Binds the playback service unless a bind already exists or is in progress, binds the cache
     * service on every start, registers each receiver whose field is null, then refreshes the
     * now-playing UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop unbinds this connection only when cacheServiceBound is set.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
   }

    /**
     * Codes 1 to 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM for the stored row; a
     * denial or an empty result does nothing. Other codes go to super. The pending request is
     * cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_SETTINGS_FOR_ALARM:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as a phone being available.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Play hands this list to the service and plays its current index, whatever list the service
     * was on. Previous and next go through the service when it holds this list; otherwise they
     * only move this list's current index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_LOCAL;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (v.getId() == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // A missing playlist or repeat mode is treated as OFF, so the first press turns on
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context-menu group ids select the action, and each item's id carries the row position, which
     * onContextItemSelected reads back.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET = 18;
    private static final int GROUP_ID_DOWNLOAD = 11;
    private static final int GROUP_ID_DOWNLOAD_PIN_ONLY = 12;
    private static final int GROUP_ID_LOCAL_PLAY = 15;
    private static final int GROUP_ID_DELETE_DOWNLOAD = 13;
    private static final int GROUP_ID_DELETE_LOCAL_DOWNLOAD = 19;

    /**
     * Entries are added only for a valid index; track info appears only when the item exists, and
     * ringtone only when a phone is available. Every entry uses the row position as its item id.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        AudioItem menuItem = null;
        if (playlist != null) {
            final boolean validIndex = playlist.isValidIndex(position);
            if (validIndex) {
                menuItem = playlist.getItem(position);
                if (menuItem != null) {
                    menu.setHeaderTitle(menuItem.title);
                    menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    final boolean phoneAvailable = isPhoneAvailable();
                    if (phoneAvailable) {
                        menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the row position; -1 skips all handling. Every listed group returns true even
     * when its action could not run, so only other groups reach super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = false;
        AudioItem menuItem;
        final int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case GROUP_ID_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // With settings writable, the storage check runs at once; otherwise the
                        // write-settings confirmation runs first and onActivityResult resumes with
                        // the storage check.
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_WRITE_SETTINGS_FOR_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_RINGTONE, itemId);
                        }
                    }
                    result = true;
                    break;
                case GROUP_ID_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION, itemId);
                        }
                    }
                    result = true;
                    break;
                case GROUP_ID_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_WRITE_SETTINGS_FOR_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_FOR_ALARM, itemId);
                        }
                    }
                    result = true;
                    break;
                case GROUP_ID_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            menuItem = playlist.getItem(itemId);
                            if (menuItem != null) {
                                String shareText = getTrackDescription(menuItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, defaultAccentColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
                    result = true;
                    break;
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        menuItem = playlist.getItem(itemId);
                        if (menuItem != null) {
                            // Showing the progress dialog starts the fetch in onPrepareDialog.
                            pendingTrackInfoItem = menuItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                case GROUP_ID_PLAY:
                case GROUP_ID_LOCAL_PLAY:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                // Builds a PendingIntent that plays this row in AudioService with the playlist id,
                // manager prefix, title and a PendingIntent to reload the playlist file, and hands
                // it to the cache service with the download. Each PendingIntent gets its own
                // request code from RequestCodes.next(), since PendingIntents with equal intents
                // and codes are reused. Without a bound cache service, a DOWNLOAD intent with
                // AUTOPLAY carries the same PendingIntent.
                case GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        menuItem = playlist.getItem(itemId);
                        if ((menuItem != null) && menuItem.isCacheable() && !menuItem.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final Playlist currentList = playlist;
                            final String title = menuItem.title;
                            final Intent playExtra = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                            playExtra.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", itemId);
                            playExtra.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
                            if (currentList != null) {
                                playExtra.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentList.id);
                            }
                            playExtra.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Radio13959_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playExtra.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio13959_PlaylistManager.createLoadIntent(this, "Radio13959_playlist.json");
                            playExtra.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playExtra, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(menuItem.uri, false, true, autoPlayIntent);
                                } else {
                                    final Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", menuItem.uri);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                // Download without autoplay: a direct call when the cache service is bound, else a
                // DOWNLOAD intent with AUTOPLAY false.
                case GROUP_ID_DOWNLOAD_PIN_ONLY:
                    if (playlist != null) {
                        menuItem = playlist.getItem(itemId);
                        if ((menuItem != null) && menuItem.isCacheable() && !menuItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(menuItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", menuItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case GROUP_ID_DELETE_DOWNLOAD:
                    // Cancelling a download needs the bound cache service; without it the entry
                    // does nothing.
                    if (playlist != null && audioCacheService != null) {
                        menuItem = playlist.getItem(itemId);
                        if (menuItem != null) {
                            audioCacheService.cancelDownload(menuItem.uri);
                        }
                    }
                    result = true;
                    break;
                case GROUP_ID_DELETE_LOCAL_DOWNLOAD:
                    // Deleting the cached file works bound or unbound, the latter through a DELETE
                    // intent.
                    if (playlist != null) {
                        menuItem = playlist.getItem(itemId);
                        if (menuItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(menuItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", menuItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case GROUP_ID_STOP:
                    // Stop and pause act only when the row is the current index of a list equal to
                    // the service's.
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (samePlaylist) {
                            audioService.playerType = PLAYER_TYPE_LOCAL;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case GROUP_ID_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (isSamePlaylist) {
                            audioService.playerType = PLAYER_TYPE_LOCAL;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                // For the current row, the service position and the cached progress are reset; for
                // another row only the cached progress, which needs the cache service. The list
                // redraws when either happened.
                case GROUP_ID_RESET:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (samePlaylist) {
                            audioService.playerType = PLAYER_TYPE_LOCAL;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Gives the manager a new playlist built with the same asset path, modes and id as onCreate,
     * plus the resource arrays to expand from, asks it to save to the JSON file afterwards, and
     * starts the refresh animation; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio13959_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Radio13959/radio_playlist_14";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio13959_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13959_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13959_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13959_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13959_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13959_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * position before any autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13959));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Autoplay happens only when the service is stopped, or is paused on another list.
            // The request is cleared either way, so it runs at most once.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!isPlayingThisPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!isPlayingThisPlaylist) {
                        playTrack(0);
                    }
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * The manager saves its static current playlist, so it is set before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13959.PlaylistManager.action.SAVE", null, this, Radio13959_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13959_playlist.json");
        Radio13959_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only for manager-built playlists: EXPANDED status expands again, SAVED reloads with the
     * one-day max age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio13959_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from its view only while the dialog shows; all texts,
     * flags and the title are saved every time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configurationRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Releases in order: save the playlist, cancel the sync pass, unbind both services, unregister
     * receivers, drop cached views so the next update finds them again, and stop the refresh
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the playlist is still loading or a save is already running.
        if (playlistExpandable && playlist != null && !Radio13959_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info fetch, drops the service reference, stops blinking and unregisters
     * the playlist receiver if onStop kept it.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkController.stop();
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

}
