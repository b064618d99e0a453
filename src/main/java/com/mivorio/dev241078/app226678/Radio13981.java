/*
 * Runs one radio station's screen. It shows the station's playlist in a RecyclerView, drives an
 * AudioService for play, pause, stop, skip, shuffle and repeat, and shows playback in the title,
 * the time text and the play/pause buttons. The playlist comes from Radio13981_PlaylistManager,
 * which answers LOAD, EXPAND and SAVE intents with local broadcasts caught by
 * PlaylistManagerReceiver, while AudioServiceReceiver turns service broadcasts into UI updates.
 * onStart binds the audio and cache services and registers the receivers, and onStop saves,
 * cancels the cache sync, unbinds and unregisters, so the service fields are checked for null on
 * most paths. When the cache service connects, CacheSyncTask reconciles per-row cache and playback
 * states in the background and then redraws the list.
 */
package com.mivorio.dev241078.app226678;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio13981 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reconciles the cache service's per-uri records with the files on disk and with the audio
     * service's playback, on a background thread. The cache connection creates it, sets activity
     * and executes it, and onStop cancels it with interruption. The Boolean result is true only
     * when some record was changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio13981 activity;

        @Override
        protected final Boolean doInBackground(Void[] voidArr) {
            Playlist playlist = this.activity.playlist;
            boolean z = false;
            // Both the playlist and a bound cache service are needed; with either missing the task
            // returns false and nothing is redrawn.
            if (playlist != null && this.activity.audioCacheService != null) {
                AudioItem currentItem;
                // Both preferences are read once per run, so a toggle made during the loop takes
                // effect on the next sync.
                boolean isCacheEnabled = CachePrefs.isCacheEnabled();
                boolean isQueueEnabled = CachePrefs.isAutoDownloadEnabled();
                CacheItem cacheItem;
                int i;
                AudioItem item;
                String str;
                boolean matches;
                CacheItem.CacheState state2;
                // With the audio service bound, the loop also marks live playback states; the else
                // branch below runs only the file checks.
                if (this.activity.audioService != null) {
                    // When the service is playing another playlist, an empty AudioItem is used as
                    // the current item, and isSameAs being false keeps every row from being marked
                    // as playing.
                    boolean isSameAs = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (isSameAs) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = this.activity.playlist.size();
                    z = false;
                    // isCancelled is checked on each pass, so a cancel from onStop ends the scan
                    // between rows.
                    for (i = 0; i < size && !isCancelled(); i++) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            str = item.uri;
                            matches = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(str)) {
                                cacheItem = this.activity.audioCacheService.getCacheItem(str);
                                // A record flagged complete keeps the flag only while caching is
                                // enabled and its file still exists. For example, with caching
                                // turned off the flag is cleared and the run counts as changed.
                                if (cacheItem.complete) {
                                    if (!(isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setComplete(str, false);
                                        z = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setComplete(str, true);
                                    } else {
                                        this.activity.audioCacheService.setState(str, CacheItem.CacheState.NONE);
                                    }
                                    z = true;
                                }
                                state2 = cacheItem.state;
                                // A queued download is restarted only while auto download is on
                                // and the item is a downloadable non-stream. Starting a download
                                // does not set the changed flag.
                                if (isQueueEnabled && state2 == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state2 == CacheItem.CacheState.PLAYING || state2 == CacheItem.CacheState.STREAMING) && (!isSameAs || !matches)) {
                                    this.activity.audioCacheService.setState(str, CacheItem.CacheState.STOPPED);
                                    z = true;
                                }
                            }
                            // The service's current row is set to STREAMING, PLAYING or PAUSED
                            // from the live service state, whether or not hasItem found its uri
                            // above. A stopped or preparing service leaves the row as it is.
                            if (isSameAs && matches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(str, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(str, CacheItem.CacheState.PLAYING);
                                    }
                                    z = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(str, CacheItem.CacheState.PAUSED);
                                    z = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the complete and DOWNLOADED checks run, the
                    // same two checks that open the bound loop.
                    int size = this.activity.playlist.size();
                    z = false;
                    for (i = 0; i < size && !isCancelled(); i++) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            str = item.uri;
                            if (this.activity.audioCacheService.hasItem(str)) {
                                cacheItem = this.activity.audioCacheService.getCacheItem(str);
                                if (cacheItem.complete) {
                                    if (!(isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setComplete(str, false);
                                        z = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setComplete(str, true);
                                    } else {
                                        this.activity.audioCacheService.setState(str, CacheItem.CacheState.NONE);
                                    }
                                    z = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return z;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean bool) {
            // Skipped after cancellation and when nothing changed, which avoids a needless rebind
            // of every row.
            if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Turns the audio service's local broadcasts into UI updates. Every action is ignored unless
     * the service's playlist is this activity's playlist, so playback of another station never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio13981.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                    // a null or unknown name.
                    String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops any pause blink, and zeroes the seek bar and the time text.
                        case Preparing:
                            if (Radio13981.this.audioService != null) {
                                Radio13981.this.setTrackTitle(Radio13981.this.audioService.getNowPlayingText());
                            }
                            Radio13981.this.updatePlayPauseButtons(true);
                            Radio13981.this.stopBlinker();
                            if (Radio13981.this.seekBar != null) {
                                Radio13981.this.seekBar.setProgress(0);
                            }
                            Radio13981.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped blanks the title, except when it already shows the no_track
                        // text, which is kept.
                        case Stopped:
                            Radio13981.this.resetProgress();
                            Radio13981.this.updatePlayPauseButtons(false);
                            Radio13981.this.stopBlinker();
                            if (Radio13981.this.statusText != null && !Radio13981.this.statusText.equals(Radio13981.this.getString(R.string.no_track))) {
                                Radio13981.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the time display, which also starts the one-second
                        // position poll, and stops any pause blink.
                        case Playing:
                            Radio13981.this.updatePlaybackUi();
                            Radio13981.this.updatePlayPauseButtons(true);
                            Radio13981.this.stopBlinker();
                            break;
                        // Paused starts the blinker, so the time text flashes until playback
                        // resumes or stops.
                        case Paused:
                            Radio13981.this.updatePlayPauseButtons(false);
                            Radio13981.this.startBlinker();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the adapter rebinds its rows
                    // for the new state.
                    RecyclerView.Adapter adapter = Radio13981.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                    int intExtra;
                    // The seek bar may be absent from the layout; then only the time text follows
                    // the position.
                    if (Radio13981.this.seekBar != null) {
                        intExtra = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                        Radio13981.this.seekBar.setProgress(intExtra);
                        Radio13981.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                        return;
                    }
                    intExtra = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    Radio13981.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A non-empty text is blanked while
                    // the service is stopped and the title is not already no_track, so a stopped
                    // player shows an empty title.
                    if (stringExtra2 == null || stringExtra2.length() == 0) {
                        stringExtra2 = Radio13981.this.getString(R.string.no_track);
                    } else if (Radio13981.this.audioService != null && Radio13981.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio13981.this.statusText != null && !Radio13981.this.statusText.equals(Radio13981.this.getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                    Radio13981.this.setTrackTitle(stringExtra2);
                } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // An ERROR broadcast without a message leaves the title as it is.
                    if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                        String stringExtra3 = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                        if (stringExtra3 != null) {
                            Radio13981.this.setTrackTitle(stringExtra3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies playlists produced by the playlist manager. LOADED and EXPANDED both adopt the
     * manager's current playlist with repeat forced to OFF and the saved shuffle mode. NOT_LOADED
     * falls back to expanding from resources, an expansion error only stops the refresh animation,
     * and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist currentPlaylist;
            boolean updateService = true;
            if ("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service is bound and holds no playlist or
                // the same playlist, so a load here never replaces a different playlist the
                // service is playing.
                if (Radio13981.this.audioService == null || (Radio13981.this.audioService.getPlaylist() != null && !Radio13981.this.audioService.getPlaylist().isSamePlaylist(Radio13981.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio13981.this.getShuffleMode();
                currentPlaylist = Radio13981_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio13981.this.playlist = currentPlaylist;
                    Radio13981.this.playlist.repeatMode = repeatMode;
                    Radio13981.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so the new playlist
                    // already carries the service's current index and playback state when the rows
                    // bind.
                    Radio13981.this.syncServicePlaylist(Radio13981.this.playlist);
                    Radio13981.this.refreshPlaylistView();
                    // A freshly loaded playlist is handed straight back to the manager to be
                    // saved.
                    Radio13981.this.savePlaylist();
                    if (updateService) {
                        Radio13981.this.audioService.setPlaylist(Radio13981.this.playlist);
                        Radio13981.this.audioService.playerType = 3;
                    }
                    Radio13981.this.updatePlaybackUi();
                    // A paused service on this playlist restarts the time-text blink, so the
                    // paused state shows right after loading.
                    if (Radio13981.this.audioService != null && Radio13981.this.isPlayingCurrentPlaylist() && Radio13981.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio13981.this.startBlinker();
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so one is built by expansion; its EXPANDED
                // broadcast then reaches the branch below.
                Radio13981.this.expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as the LOADED branch. The expanded playlist is not saved here, because
                // the EXPAND intent already asks the manager to save after expanding.
                if (Radio13981.this.audioService == null || (Radio13981.this.audioService.getPlaylist() != null && !Radio13981.this.audioService.getPlaylist().isSamePlaylist(Radio13981.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = Radio13981.this.getShuffleMode();
                currentPlaylist = Radio13981_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio13981.this.playlist = currentPlaylist;
                    Radio13981.this.playlist.repeatMode = repeatMode2;
                    Radio13981.this.playlist.shuffleMode = shuffleMode2;
                    Radio13981.this.syncServicePlaylist(Radio13981.this.playlist);
                    Radio13981.this.refreshPlaylistView();
                    if (updateService) {
                        Radio13981.this.audioService.setPlaylist(Radio13981.this.playlist);
                        Radio13981.this.audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when the manager has no current playlist, so
                // the progress indicator cannot stay on.
                Radio13981.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not in
                        // PlaylistStatus. Only ERROR_EXPANDING gets a reaction.
                        switch (PlaylistStatus.valueOf(stringExtra)) {
                            case ERROR_EXPANDING:
                                Radio13981.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    private static boolean debugFlag = true;
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Runs on each bind to AudioService, from onStart or from playTrack. It takes the service from
     * the binder's serviceReference, refreshes the controls, restarts the blink for a paused
     * service on this playlist, then reconciles the playlists and any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio13981.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio13981.this.serviceBound = true;
            Radio13981.this.updatePlaybackUi();
            if (Radio13981.this.audioService != null && Radio13981.this.isPlayingCurrentPlaylist() && Radio13981.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio13981.this.startBlinker();
            }
            // If the service holds a non-empty playlist that is the same playlist, the activity
            // adopts the service's object, so both share one current index. A different non-empty
            // playlist in the service is left alone, and an empty or missing one receives this
            // activity's playlist.
            if (Radio13981.this.playlist != null && Radio13981.this.audioService != null) {
                Playlist playlist = Radio13981.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio13981.this.playlist.isSamePlaylist(playlist)) {
                        Radio13981.this.playlist = playlist;
                        Radio13981.this.audioService.playerType = 3;
                        Radio13981.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio13981.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio13981.this.audioService.setPlaylist(Radio13981.this.playlist);
                    Radio13981.this.audioService.playerType = 3;
                    Radio13981.this.audioService.setAutoPlay(false);
                }
                // autoPlayTrack comes from the launching intent. It starts only when the service
                // is stopped, or paused on another playlist, so an active session is not
                // interrupted; either way it is used once and reset to -1.
                if (Radio13981.this.autoPlayTrack >= 0) {
                    if (Radio13981.this.audioService.isStopped() ||
                            (Radio13981.this.audioService.isPaused() && !Radio13981.this.playlist.isSamePlaylist(Radio13981.this.audioService.getPlaylist()))) {
                        Radio13981.this.playTrack(Radio13981.this.autoPlayTrack);
                    }
                    Radio13981.this.autoPlayTrack = -1;
                    Radio13981.this.pendingRefresh = false;
                    return;
                }
                // Without an auto-play row, a pending refresh starts playback at the first row.
                if (Radio13981.this.pendingRefresh) {
                    Radio13981.this.playTrack(0);
                    Radio13981.this.pendingRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio13981.this.serviceBound = false;
        }
    };
    /**
     * On connect the cache service switches to audio_cache.dat and then merges
     * Radio13981_cache.dat into it. The sync task starts only after both calls, so it checks the
     * merged records. Disconnecting clears the bound flag and the pending action.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Radio13981.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Radio13981.this.cacheBound = true;
            Radio13981.this.audioCacheService.switchToFile("audio_cache.dat");
            Radio13981.this.audioCacheService.loadAndMerge("Radio13981_cache.dat");
            Radio13981.this.loadTask = new CacheSyncTask();
            Radio13981.this.loadTask.activity = Radio13981.this;
            Radio13981.this.loadTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio13981.this.cacheBound = false;
            Radio13981.this.pendingActionTask = null;
        }
    };
    private boolean alarmAllowed = false;
    private CacheConnection pendingActionTask;
    /**
     * Set from a bindService call until onStop unbinds, so onStart does not bind the audio service
     * again while a connection is in flight; onStop clears it together with serviceBound.
     */
    private boolean bindingPending = false;
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private boolean serviceBound = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track text by the receivers.
     */
    private String statusText;
    private boolean cacheBound;
    private TextView currentTimeView;
    /**
     * When true, the next service connection or list refresh starts the first row; onCreate starts
     * it false.
     */
    private boolean pendingRefresh;
    private boolean showShareAction = true;
    /**
     * Set when the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need expansion; the playlist is then loaded, saved and
     * refreshed through Radio13981_PlaylistManager rather than built inline in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Each sound type is added to the context menu and acted on only while its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * -1 means no station index yet. onCreate replaces it with this station's index in the list.
     */
    int themeColor = -1;
    private Toast toast = null;
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    private CacheSyncTask loadTask;
    private boolean shareAllowed = true;
    private boolean retainingInstance;
    /**
     * Sound request waiting on a permission prompt: 1 is ringtone, 2 notification, 3 alarm, and -1
     * means none. It is also used as the runtime permission request code, and pendingItemIndex
     * holds the row it applies to.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Row to start once both the playlist and the service are ready, taken from the AutoPlayTrack
     * intent extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Contents of track info dialog 2, filled by showTrackInfo and read in onPrepareDialog. They
     * are saved in the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Row whose info is being fetched while progress dialog 3 is up. It is saved in the instance
     * state and cleared when a result arrives or the fetch is canceled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so that canceling dialog 3 and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 should be shown; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Visibility that the blinker applies to the time text on its next tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so work posted here from the info tasks runs on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while playing. It reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop, and a position of -1 shows 0:00. It
     * posts through the seek bar when there is one, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio13981.this.audioService != null) {
                int position;
                if (Radio13981.this.seekBar != null) {
                    position = Radio13981.this.audioService.getPosition();
                    if (position != -1) {
                        Radio13981.this.seekBar.setProgress(position);
                        Radio13981.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio13981.this.seekBar.setProgress(position);
                        Radio13981.this.setCurrentTimeText("0:00");
                    }
                    if (Radio13981.this.audioService.isPlaying()) {
                        Radio13981.this.seekBar.postDelayed(Radio13981.this.progressUpdater, 1000);
                    }
                } else {
                    position = Radio13981.this.audioService.getPosition();
                    if (position != -1) {
                        Radio13981.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio13981.this.setCurrentTimeText("0:00");
                    }
                    if (Radio13981.this.audioService.isPlaying()) {
                        Radio13981.this.currentTimeView.postDelayed(Radio13981.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * Tick action for BlinkTimer. It alternates the time text between VISIBLE and INVISIBLE, and
     * INVISIBLE keeps the view's layout space so the controls do not shift. Nothing happens before
     * the time view has been found.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio13981.this.currentTimeView != null) {
                if (Radio13981.this.blinkVisible) {
                    Radio13981.this.currentTimeView.setVisibility(0);
                } else {
                    Radio13981.this.currentTimeView.setVisibility(4);
                }
                Radio13981.this.blinkVisible = !Radio13981.this.blinkVisible;
            }
        }
    });
    /**
     * isNewTrackInfo reports false for this uri. volatile makes a write from one thread visible to
     * the others. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Builds the share text for one item. Title "Song", artist "A" and album "B" give "Song (A,
     * B)". A title with no artist, album or year stays bare. When isRemote() is true, the uri is
     * appended after a space. With no title, the uri alone is used, or "" if there is none. The
     * result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            str = audioItem.title;
            if (str != null && str.length() > 0) {
                String str2 = audioItem.artist;
                String str3 = audioItem.album;
                String str4 = audioItem.year;
                // Each marker is non-null only for a non-empty field, and ", " is added only after
                // an earlier field, so no leading comma appears. For example, album "B" and year
                // "Y" with no artist give "Song (B, Y)".
                Object obj = (str2 == null || str2.length() <= 0) ? null : 1;
                Object obj2 = (str3 == null || str3.length() <= 0) ? null : 1;
                Object obj3 = (str4 == null || str4.length() <= 0) ? null : 1;
                if (obj != null || obj2 != null || obj3 != null) {
                    str = str + " (";
                    if (obj != null) {
                        str = str + str2;
                        if (obj2 != null) {
                            str = str + ", " + str3;
                        }
                        if (obj3 != null) {
                            str = str + ", " + str4;
                        }
                    } else if (obj2 != null) {
                        str = str + str3;
                        if (obj3 != null) {
                            str = str + ", " + str4;
                        }
                    } else if (obj3 != null) {
                        str = str + str4;
                    }
                    str = str + ")";
                }
                if (audioItem.isRemote()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + audioItem.uri;
                }
            } else {
                str = audioItem.uri;
                if (str == null || str.length() <= 0) {
                    str = "";
                } else {
                    str = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{str});
    }

    /**
     * Carries a sound request through the storage permission. The request is stored first so a
     * later callback can resume it. Without WRITE_EXTERNAL_STORAGE it either explains the need in
     * a dialog whose OK asks for the permission or asks directly, with the request type as request
     * code. With the permission already granted it acts at once and clears the pending request.
     */
    private void handleSoundPermission(int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; any answer but OK drops
                        // the pending request.
                        switch (i) {
                            case -2:
                                Radio13981.this.pendingRequestType = -1;
                                Radio13981.this.pendingItemIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio13981.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio13981.this.pendingRequestType);
                                return;
                            default:
                                Radio13981.this.pendingRequestType = -1;
                                Radio13981.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio13981.this.pendingRequestType = -1;
                        Radio13981.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request types 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName
        // accepts; for example an alarm request 3 calls setAsSound(index, 4).
        switch (requestType) {
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                setAsSound(itemIndex, 2);
                break;
            case 3:
                setAsSound(itemIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis is passed through unchanged, and the
     * callers here use 0 or 86400000, which is one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.action.LOAD", null, this, Radio13981_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13981_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the stream info listener, possibly off the UI thread, so all view work is
     * posted to the handler. The task and item are cleared first, so a later cancel of dialog 3 does
     * nothing, and the fetch is not restored after rotation.
     */
    void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo2) {
        final AudioItem audioItem2 = audioItem;
        final TrackInfo2 trackInfo22 = trackInfo2;
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio13981.this.removeDialog(3);
                    String str = "";
                    // A missing or empty result shows only the item's title and no stream section.
                    if (trackInfo22 == null || trackInfo22 == TrackInfo2.empty()) {
                        Radio13981.this.trackInfoTitle = audioItem2.title;
                    } else {
                        String property = System.getProperty("line.separator");
                        // A non-empty song title from the stream follows the item title after a
                        // blank line.
                        Radio13981.this.trackInfoTitle = trackInfo22.getSongTitle().length() > 0 ? audioItem2.title + property + property + trackInfo22.getSongTitle() : audioItem2.title;
                        // A status of 0 reads as offline and any other value as online.
                        String string = Radio13981.this.getString(trackInfo22.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String string2 = Radio13981.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo22.currentListeners), Integer.valueOf(trackInfo22.uniqueListeners)});
                        String string3 = Radio13981.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo22.peakListeners)});
                        String string4 = Radio13981.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo22.maxListeners)});
                        String string5 = Radio13981.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo22.bitrate)});
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(string).append(property);
                        stringBuilder.append(string2).append(property);
                        stringBuilder.append(string3).append(property);
                        stringBuilder.append(string4).append(property);
                        stringBuilder.append(string5);
                        str = stringBuilder.toString();
                    }
                    Radio13981.this.trackInfoShoutcast = str;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for a stream.
                    Radio13981.this.trackInfoArtist = "";
                    Radio13981.this.trackInfoAlbum = "";
                    Radio13981.this.trackInfoYear = "";
                    Radio13981.this.trackInfoDescription = audioItem2.description;
                    Radio13981.this.trackInfoScrollY = 0;
                    Radio13981.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which fills the view from the fields
                    // just set.
                    Radio13981.this.showDialog(2);
                    Radio13981.this.isNewTrackInfo(audioItem2.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a separate
     * object, then stores it under PLAYLIST_MODE, which getShuffleMode reads first. commit writes
     * synchronously. The toast shows only for a non-empty message, so the menu calls pass null and
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes through the service's setter and is also kept on this playlist and under
     * REPEAT_MODE. Every playlist load in this class sets repeat back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value; the
     * cancel listener handles a dismissal by back press.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist;
     * otherwise the play button shows. 8 is GONE and 0 VISIBLE, so only one of the two takes up
     * space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playPlayBtn = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPlayBtn) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPlayBtn) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False for a null uri and for the uri held in lastBadHtml, true otherwise. For a live stream,
     * false skips the network fetch in onPrepareDialog.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null ? !uri.equals(this.lastBadHtml) : false;
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system MANAGE_WRITE_SETTINGS
     * screen for this package with request code 50, and onActivityResult resumes the stored
     * request if the grant was given.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                        Radio13981.this.pendingRequestType = -1;
                        Radio13981.this.pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        Radio13981.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio13981.this.pendingRequestType = -1;
                        Radio13981.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio13981.this.pendingRequestType = -1;
                Radio13981.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen rather than
     * waiting behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 asks for the toolbar theme's text color; if that theme attribute is missing,
     * iconColor keeps its previous value. accentColor defaults to iconColor and is replaced by the
     * theme's accent when the attribute exists. The controls are tinted with SRC_IN, which keeps
     * each icon's shape and replaces its color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.iconColor = color;
            }
        } else {
            this.iconColor = color;
        }
        this.accentColor = this.iconColor;
        int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), this.iconColor);
        }
        View findViewById = findViewById(R.id.play);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        findViewById = findViewById(R.id.pause);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        findViewById = findViewById(R.id.track_title);
        if (findViewById != null) {
            ((TextView) findViewById).setTextColor(this.iconColor);
        }
        findViewById = findViewById(R.id.time_current);
        if (findViewById != null) {
            ((TextView) findViewById).setTextColor(this.iconColor);
        }
        findViewById = findViewById(R.id.stop);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and a phone radio for ringtones; each failure shows its own long toast. On success
     * SetRingtoneService does the work with the item, the playlist folder and the type. For
     * example, a ringtone request on a device without a phone reports
     * unable_to_set_ringtone_on_wifi.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    Intent intent;
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), 1).show();
                        return;
                    } else if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), 1).show();
    }

    /**
     * Looks the view up once and caches it; a layout without time_current makes this do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Selects idx on this playlist, then starts playback only if the adapter has an item there and
     * the service is bound. The playlist goes to the service before the PLAY intent with
     * TRACK_INDEX, and the title view is dropped from its cache so that updatePlaybackUi fetches
     * the now-playing text again.
     */
    private void playTrack(int idx) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(idx);
        }
        AudioItem playable = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            playable = (AudioItem) adapter.getItem(idx);
        }
        if (playable != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", idx);
            startService(intent);
            this.trackTitleView = null;
            // When the connection was lost, the service is bound again with BIND_AUTO_CREATE, and
            // onServiceConnected refreshes the UI in place of the direct update.
            if (!this.serviceBound) {
                this.bindingPending = true;
                bindService(intent, this.audioConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even without a view, so the text is still saved in the instance state.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Accepts the sound types 1, 2 and 4 used by setAsSound and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Gives the manager an expander set up like the one in onCreate but without the resource data,
     * then sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio13981_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Radio13981/radio_playlist_18";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio13981_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13981_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13981_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13981_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13981_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13981_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once, with this activity as its click and context-menu listener;
     * later calls only swap the playlist. The saved scroll row is restored, then any pending
     * auto-play runs. Unlike onServiceConnected, which starts on a stopped service, this path
     * starts on a Preparing service or one paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio13981));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (!(this.playlist == null || this.audioService == null)) {
                boolean isSameAs;
                if (this.autoPlayTrack >= 0) {
                    isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.getState() == AudioService.PlaybackState.Preparing || (this.audioService.isPaused() && !isSameAs)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.pendingRefresh) {
                    // With neither auto-play nor a refresh pending there is nothing more to do.
                    return;
                } else {
                    isSameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.getState() == AudioService.PlaybackState.Preparing || (this.audioService.isPaused() && !isSameAs)) {
                        playTrack(0);
                    }
                }
                this.pendingRefresh = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", 0);
    }

    /**
     * Fallback order is the saved PLAYLIST_MODE, then this playlist's mode, then the service's
     * mode, then SEQUENTIAL. The saved string is written from mode.name(), so valueOf maps it
     * back; a name not in the enum would throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences audioPrefs = getAudioPreferences();
        String savedMode = audioPrefs != null ? audioPrefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row stored under listIndex, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible and the layout
     * manager returns -1, together with the playlist's playback state name and current index. Runs
     * on every pause and before a manual refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int scrollPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == -1) {
                scrollPos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False while the service is unbound or no playlist is loaded. Otherwise the answer comes
        // from Playlist.isSamePlaylist.
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        return this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so true is returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE (0) means no phone radio. A null TelephonyManager counts as having a phone,
     * so the ringtone entry is not hidden in that case.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress; before the menu exists the
     * request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean progress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progress = false;
        }
        this.progressWhenReady = progress;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is bound and on this playlist. The title is taken from the
     * service only while the title view is not cached, as after playTrack or onStop. A position of
     * -1 shows 0:00, and the progress poll is scheduled one second ahead while playing.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            String format;
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPos = this.audioService.getPosition();
                if (currentPos != -1) {
                    format = TimeFormatter.format(currentPos);
                } else {
                    format = "0:00";
                }
                setCurrentTimeText(format);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager saves its current playlist, so this playlist is set there before SAVE is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.action.SAVE", null, this, Radio13981_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13981_playlist.json");
        Radio13981_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Checks that the cached audio file for the given cache path still exists on disk.
    private boolean isCachedFileAvailable(String path) {
        // An unbound cache service or a null or empty path counts as a missing file.
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is neither the new one itself nor the same playlist as
                // it, the new playlist is not handed over at all.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item; otherwise that item is looked up in the new playlist by
                    // equality, then by uri. For example, a current track moved from row 3 to row
                    // 5 is found at 5. An index of -1 or out of range leaves the new playlist's
                    // index unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist also takes the service's playback state, so rows bind with the
                // live state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Leaves the time text VISIBLE, so stopping mid-blink does not leave it hidden.
     */
    private void stopBlinker() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private void startBlinker() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * Zeroes the seek bar, finding it again after onStop dropped it, and resets the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the row index, which
     * onContextItemSelected reads back. Track info is added only for an existing item; the sound
     * entries and share are added only while their flags allow, and ringtone also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (this.playlist != null && this.playlist.isValidIndex(id)) {
            AudioItem item = this.playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhone()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio13981_activity_title);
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
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. With the grant given and a
     * request pending, the request continues through handleSoundPermission, which may still ask
     * for storage; without the grant it is dropped. Every request code, 50 included, is also
     * passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestType == -1 || this.pendingItemIndex == -1)) {
                    handleSoundPermission(this.pendingRequestType, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index. Pause
     * and stop only send the service's actions and need a bound service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the play intent asks for track 0.
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this playlist; otherwise they
                // only move this playlist's selection and redraw the list, or toast when there is
                // no playlist.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getShuffleMode, so the saved preference decides which state is
                // current.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                // playlist or mode counts as OFF.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the row index.
     * Groups handled here return true even when a guard blocks the action, and unknown groups go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so it goes to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1:
                // Sound requests need WRITE_SETTINGS first where the platform requires it, then
                // storage; the groups pass request types 1, 2 and 3.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        handleSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        handleSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (!this.shareAllowed) {
                    break;
                }
                intent = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String newText = buildNowPlayingText(audioItem);
                        if (newText.length() == 0) {
                            // Falls back to the station's name from StationNames when the built
                            // text is empty.
                            newText = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.themeColor)});
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", newText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep the play and reload
                        // PendingIntents from being matched to one another or to an existing
                        // PendingIntent.
                        int next = RequestCodes.next();
                        Playlist pl = this.playlist;
                        String autoPlayTitle = audioItem.title;
                        // The play intent names the row, player type 3, the playlist id, the
                        // manager's action prefix, the title when present, and a PendingIntent
                        // that reloads the playlist file; it is handed to the cache service as the
                        // autoplay intent for the download.
                        Intent playAction = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                        playAction.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", itemId);
                        playAction.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playAction.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", pl.id);
                        }
                        playAction.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Radio13981_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            playAction.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", autoPlayTitle);
                        }
                        Intent loadIntent = Radio13981_PlaylistManager.createLoadIntent(this, "Radio13981_playlist.json");
                        playAction.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, next, playAction, 0);
                        if (playIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with autoplay set starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads without autoplay, through the bound service or through a
                        // DOWNLOAD intent.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Canceling needs the bound cache service; no intent is sent in its place.
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only when the service holds this playlist and the row is valid; the
                // row is checked, but the action goes to the service's current track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop has the same guard as pause and also acts on the service's current track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the row's saved progress to 0. If the service is playing this playlist, its
            // track is taken back to the start first. The list is redrawn only if something
            // changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio13981_activity_title);
        // The controls stub is inflated with radio_controls; an inflated id of -1, View.NO_ID,
        // keeps the id from the layout itself.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        // Play, pause and stop clicks all go to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a relayout.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = StationNames.getDefaultIndex(this);
        }
        boolean showInfo = false;
        // Restores the track info dialog data, the title and the refresh flags. A restored
        // trackInfoItem means a fetch was in progress and sets showInfo.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a row to start once the playlist and the service are ready; -1
            // when absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingRefresh = false;
        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file, with max age 0 when track info was showing or being fetched and 86400000
        // otherwise, and a plain one is built from resources right here. While the manager is
        // loading, its broadcast delivers the playlist later.
        if (!Radio13981_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio13981_track_types, R.array.Radio13981_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist((this.showingTrackInfo || showInfo) ? 0 : 86400000);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = "Radio13981/radio_playlist_18";
                builder = builder.fromResources(this, R.array.Radio13981_track_files, R.array.Radio13981_track_titles, R.array.Radio13981_track_descriptions, R.array.Radio13981_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags stand; on a fresh start they are recomputed from
            // the resources.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio13981_track_types, R.array.Radio13981_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio13981_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys control stream 3, STREAM_MUSIC, while this screen is shown.
        setVolumeControlStream(3);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors use the toolbar theme's text color until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the gathered track info and is filled in onPrepareDialog; dialog 3 is the
        // progress shown while the info is fetched.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Clearing the flag keeps the dialog from being shown again after
                        // recreation.
                        Radio13981.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio13981.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Canceling stops the running fetch and removes the dialog, so it is built
                        // fresh next time; with no task the cancel changes nothing here.
                        if (Radio13981.this.trackInfoTask != null) {
                            Radio13981.this.trackInfoTask.cancel(true);
                            Radio13981.this.trackInfoTask = null;
                            Radio13981.this.trackInfoItem = null;
                            Radio13981.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar with its
        // icon.
        if (this.showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist, and its reference is held for
        // the animation; a request made before the menu existed is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a pending info fetch and stops the blinker. The playlist receiver is unregistered
     * here as well, because onStop leaves it registered while no playlist has arrived.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        this.progressBlinker.stop();
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll row is saved first so it can be restored when the expanded playlist
                // is shown.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                handled = true;
                // Repeat choices need a playlist; without one the item falls through to super.
                if (this.playlist == null) {
                    handled = false;
                    break;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
            case R.id.repeat_mode_off:
                handled = true;
                if (this.playlist == null) {
                    handled = false;
                    break;
                } else {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
            case R.id.repeat_mode_single:
                handled = true;
                if (this.playlist == null) {
                    handled = false;
                    break;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
            case R.id.share:
                handled = true;
                String string = "";
                // With no track in the service, the text is built from this playlist's current row
                // and stays empty when there is none. With a track, the service's now-playing text
                // is used unless it is empty or no_track, and a remote item's uri is appended
                // after a space.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        string = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String shareText;
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track))) {
                        shareText = "";
                    } else {
                        shareText = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                    string = shareText;
                }
                // An empty text falls back to the station name from StationNames.
                if (string.length() == 0) {
                    string = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.themeColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle items, so super also receives them after the
                // mode is set.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The visible row and the playback index are saved on every pause.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        int i;
        View findViewById;
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 (artist, album, year, stream info, description) has a heading,
        // a divider line and a text; all three are GONE for an empty value and VISIBLE with the
        // text otherwise. An empty title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View findViewById2 = this.trackInfoView.findViewById(R.id.artist_heading);
                findViewById = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(8);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(0);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                }
                findViewById2 = this.trackInfoView.findViewById(R.id.album_heading);
                findViewById = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(8);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(0);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                }
                findViewById2 = this.trackInfoView.findViewById(R.id.year_heading);
                findViewById = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(8);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(0);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                }
                findViewById2 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                findViewById = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(8);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(8);
                    }
                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                } else {
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(0);
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                }
                findViewById2 = this.trackInfoView.findViewById(R.id.description_heading);
                findViewById = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    // 8, which is GONE, is chosen only for a non-null view, so each existing view
                    // is hidden and a missing one is skipped.
                    int i2;
                    if (findViewById2 != null) {
                        i2 = 8;
                    } else {
                        i2 = 0;
                    }
                    if (i2 != 0) {
                        findViewById2.setVisibility(i2);
                    }
                    if (findViewById != null) {
                        i = 8;
                    } else {
                        i = 0;
                    }
                    if (i != 0) {
                        findViewById.setVisibility(i);
                    }
                    if (textView != null) {
                        i = 8;
                    } else {
                        i = 0;
                    }
                    if (i != 0) {
                        textView.setVisibility(i);
                        return;
                    }
                    return;
                }
                if (findViewById2 != null) {
                    findViewById2.setVisibility(0);
                }
                if (findViewById != null) {
                    findViewById.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the text has been laid out and the
                        // content has its height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio13981.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that suits the item's source. The stream task reports back
            // through showTrackInfo, the file tasks through Radio13981$ShowTrackInfoCallback. A null item just
            // removes the progress dialog.
            final AudioItem infoItem = this.trackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (isNewTrackInfo(infoItem.uri)) {
                        this.trackInfoItem = infoItem;
                        StreamInfoTask.ResultListener streamListener = new Radio13981$ShowTrackInfoResultListener(this, infoItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{infoItem.uri});
                        return;
                    }
                    // A live stream whose uri fails isNewTrackInfo skips the fetch and shows the
                    // dialog with no stream data.
                    showTrackInfo(infoItem, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = infoItem;
                TrackInfoCallback fileListener = new Radio13981$ShowTrackInfoCallback(this, infoItem);
                if (infoItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = infoItem.uri;
                        // Asset paths are resolved under the playlist folder when it is set; for
                        // example folder "a" and uri "b.mp3" give "a/b.mp3".
                        String folderPath = this.playlist != null ? this.playlist.folder : null;
                        String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio13981.this.removeDialog(3);
                                    Radio13981.this.showToast(Radio13981.this.getString(R.string.error_getting_track_info, new Object[]{infoItem.title}));
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item that is not a stream or an asset is read remotely from its uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileListener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{infoItem.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed by a
            // posted call that runs after this prepare returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio13981.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request types from handleSoundPermission. grantResults[0] of 0 is
        // PERMISSION_GRANTED, and an empty array from an interrupted request does nothing. The
        // pending request is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: one the manager last expanded is
        // expanded again, and a saved one is reloaded with max age 86400000.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio13981_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // trackInfoItem is saved only while a fetch is pending; finding it on restore sets
        // showInfo in onCreate.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll position is read from the live view only while it is showing;
        // otherwise nothing is stored and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // The audio service is bound with a START intent and BIND_AUTO_CREATE unless it is bound
        // already or a bind is in flight.
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, 1);
        }
        // The cache service is bound on every start; onStop unbinds it only once its connection
        // has been made.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        // Each receiver is registered once and kept in its field; the null checks matter because
        // onStop can leave the playlist receiver registered.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev241078.app226678.Radio13981.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter3);
            }
        }
        // Uses whatever service reference is held; onServiceConnected repeats the update once the
        // new binding completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved on every stop unless the playlist is still loading or the manager is already saving.
        if (this.playlistExpandable && this.playlist != null && !Radio13981_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync is canceled with interruption, and its loop also checks isCancelled
        // between rows.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        // Unbinding also resets bindingPending, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (this.playlistReceiver != null && this.playlist != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again; dropping trackTitleView also lets
        // updatePlaybackUi fetch the title anew.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stopping the animation also clears progressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int primaryColor) {
        // A title color of -1 leaves the controls background unchanged. primaryColor goes to
        // applyToolbarColors, where -1 again means the theme's text color.
        if (titleTextColor != -1) {
            this.toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
