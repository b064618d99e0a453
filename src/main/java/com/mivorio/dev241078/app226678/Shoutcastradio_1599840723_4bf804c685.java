/*
 * An Android activity that lists radio stations in a RecyclerView and controls playback through a
 * bound AudioService, with a second bound AudioCacheService tracking download and cache state per
 * track. onCreate either asks the playlist manager service to load a saved playlist or builds one
 * at once from resource arrays; the manager's answers come back as local broadcasts, and
 * PlaylistManagerReceiver installs the result, hands it to the audio service through applyPlaylist
 * and redraws the list. onStart binds both services and registers the receivers, and onStop undoes
 * this. Play, pause, stop and skip are sent to the service as intents, and the service's state,
 * position and now-playing broadcasts update the controls only while it holds a playlist that
 * isSamePlaylist() matches with this one. The fields playlist, audioService, the autoplay fields
 * and the track-info fields are shared across these callbacks, and the track-info fields survive
 * recreation through the saved-instance bundle.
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

public class Shoutcastradio_1599840723_4bf804c685 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final boolean USE_CAST = true;

    /**
     * -1 means not yet resolved; onCreate fills it from StationNames.getDefaultIndex, and both
     * share paths pass it to StationNames.getName when no track text is available.
     */
    int defaultTitleRes = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840723_4bf804c685_activity_title);
    }

    /**
     * These request codes double as the values of pendingPermissionType. They map to ringtone
     * types for setRingtone as 1 to 1, 2 to 2 and 3 to 4, both in applyWithStoragePermission and
     * in onRequestPermissionsResult.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone request.
     */
    private static final int RESULT_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Together with pendingPermissionTrack this keeps a ringtone request alive across a permission
     * dialog or the settings screen; -1 in either field means nothing is pending, and every deny,
     * cancel or completed result resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; GETTING_TRACK_INFO
     * holds a parcelable AudioItem, the others hold strings, booleans or an int.
     */
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_START_PROGRESS_ANIM_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Starts as STREAM and is replaced in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * A single Toast reused by showToast, so a new status message replaces the text of the one on
     * screen.
     */
    private Toast statusToast = null;

    private View trackInfoView;
    /**
     * True while the track-info result dialog is up; set by showTrackInfoDialog, cleared by its OK
     * button or cancel, and kept across recreation so onPrepareDialog knows whether to fill the
     * dialog.
     */
    boolean showingTrackInfo;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing; the stop
     * handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that the manager service expands; it
     * selects the load route in onCreate, allows the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays once both the service and the playlist are ready; onCreate sets it
     * to false and each consumer clears it after use.
     */
    private boolean autoPlayOnLoad;

    /**
     * Vertical scroll offset of the track-info dialog, taken live in onSaveInstanceState and
     * reapplied by onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start; null means no lookup, and
     * onSaveInstanceState stores it so a recreated activity can tell a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Uri of the last stream whose info lookup reported an error, set from the task's onError;
     * isNewHtml compares against it so that stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * True when showRefreshAction ran before the options menu existed; onCreateOptionsMenu sees it
     * and expands the refresh item then.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item captured in onCreateOptionsMenu; null while the menu is unbuilt or the item was
     * removed, in which case show and hide only adjust progressStartPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Shared cache data file the cache service switches to when bound, before the activity's own
     * cache file is merged into it.
     */
    private static final String CACHE_DATA_FILENAME = "audio_cache.dat";
    /**
     * Playlist file name passed on every load, save and expand request and on the
     * download-and-play reload intent.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1599840723_4bf804c685_playlist.json";
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
     * once, by onServiceConnected or refreshPlaylistView, whichever has both playlist and service
     * first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null since binding finishes after onCreate.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBound is true between onServiceConnected and onStop's unbind; serviceBindRequested
     * stops onStart and playTrack from binding a second time while a bind is pending, and onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected; only share is
     * on, and shareInActionBar pins the share item to the action bar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Phase of the blink timer; each tick shows the time label when true, hides it when false,
     * then flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Set in cacheServiceConnection.onServiceConnected; null until then, so context-menu actions
     * fall back to sending intents to the cache service.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Running sync task; onStop cancels it with interrupt, and a new one starts on each
     * cache-service connection.
     */
    private CacheSyncTask cacheTask;
    private CacheConnection cacheBinding;

    /**
     * Created with the activity, so its posts run on the main thread; track-info dialog changes
     * are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Current info lookup; cancelled by onDestroy and by cancelling the progress dialog, and
     * cleared by showTrackInfoDialog.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last non-default swatch colour from onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarSwatchColor;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; appBarColor goes to
     * applyToolbarColor either way, where -1 means use the toolbar theme's colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int appBarColor) {
        // The controls layout is looked up here rather than cached, since it exists only after
        // onCreate inflated the stub.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(appBarColor);
    }

    /**
     * Background task that brings each playlist item's cache record in line with the files on disk
     * and with the audio service's state, returning Boolean.TRUE when any record changed. The
     * activity field must be set before execute, because doInBackground reads everything through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1599840723_4bf804c685 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Two loops with the same file checks: without an audio service only completeness is
         * reconciled; with one, stale playing states are also stopped, queued items may start
         * downloading, and the current track's record follows the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Records whether any record changed, so onPostExecute redraws the list only when
            // needed.
            boolean result = false;

            // Without a playlist or a bound cache service nothing is checked and the task returns
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // No service means no current item, so only the complete and downloaded flags are
                // reconciled.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before each item, so onStop's cancel(true) ends the loop between
                        // items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            // Items the cache service has no record for are skipped.
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A complete record is kept only while caching is on and its file
                                // exists; for example, complete with caching disabled becomes
                                // incomplete and result turns true.
                                if (cacheItem.complete) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED that is not yet marked complete is
                                    // marked complete when its file exists and caching is on,
                                    // otherwise reset to NONE; the list changes either way.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // True when the service holds a playlist that isSamePlaylist() matches with
                    // this one.
                    boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item; the branches below also gate on inPlaylist wherever the
                    // current track matters.
                    AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Same cancellation and completeness checks as the loop above, then state
                    // handling that needs the service.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.complete) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // With auto-download on, a queued item starts downloading unless
                                // it is not downloadable or is a live stream.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!inPlaylist || !isCurrent)) {
                                    // A record still showing PLAYING or STREAMING for a track the
                                    // service is not currently playing on this playlist is reset
                                    // to STOPPED.
                                    activity.audioCacheService.setState(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; any other service state leaves it
                            // as it is.
                            if (inPlaylist && isCurrent) {
                                AudioCacheService cacheService = activity.audioCacheService;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return result;
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list alone; otherwise the whole
            // adapter redraws so row indicators reflect the new states.
            if (!isCancelled() && b) {
                RecyclerView rv = activity.recyclerView;
                if (rv != null) {
                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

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
     * Handles the playlist manager's local broadcasts, installing the loaded or expanded playlist,
     * starting an expansion when no saved copy exists, and hiding the refresh spinner when
     * expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent intent) {
            String str = intent.getAction();
            Playlist loadedPlaylist;
            boolean playingCurrent;
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds one matching the old local playlist, so the service then
                // receives the new instance.
                playingCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1599840723_4bf804c685.this.playlist));
                // Repeat always starts OFF on load; shuffle comes from the saved preference via
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager exposes the playlist through a static getter; null means there is
                // nothing to install and the broadcast changes nothing.
                loadedPlaylist = Shoutcastradio_1599840723_4bf804c685_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Shoutcastradio_1599840723_4bf804c685.this.playlist = loadedPlaylist;
                    Shoutcastradio_1599840723_4bf804c685.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599840723_4bf804c685.this.playlist.shuffleMode = shuffleMode;
                    // applyPlaylist copies the service's current index and playback state onto the
                    // new playlist before the list is redrawn from it.
                    applyPlaylist(Shoutcastradio_1599840723_4bf804c685.this.playlist);

                    refreshPlaylistView();

                    // The loaded playlist is written back through the manager service's SAVE
                    // action.
                    savePlaylist();

                    // Only a service already on this playlist, or on none, is switched to the new
                    // instance; one playing another playlist keeps it.
                    if (playingCurrent) {
                        audioService.setPlaylist(Shoutcastradio_1599840723_4bf804c685.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Runs even when the service is null; updateProgressDisplay returns at once
                    // then.
                    updateProgressDisplay();

                    // If the service is paused on this playlist, the time label starts blinking
                    // again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str)) {
                // No usable saved copy, so a fresh expansion from the resource arrays is started.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str)) {
                // Same installation as the loaded case, but without saving, since
                // startPlaylistExpand asked the manager to save after expanding.
                playingCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1599840723_4bf804c685.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                loadedPlaylist = Shoutcastradio_1599840723_4bf804c685_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Shoutcastradio_1599840723_4bf804c685.this.playlist = loadedPlaylist;
                    Shoutcastradio_1599840723_4bf804c685.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599840723_4bf804c685.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Shoutcastradio_1599840723_4bf804c685.this.playlist);

                    refreshPlaylistView();

                    if (playingCurrent) {
                        audioService.setPlaylist(Shoutcastradio_1599840723_4bf804c685.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) {

            }
            else if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.ERROR".equals(str)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, closing the refresh spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the controls from the audio service's local broadcasts; every broadcast is ignored
     * while the service holds a playlist that does not match this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                    // valueOf below throws for a missing or unknown state name.
                    String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                    state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Playing: time and buttons refresh (which also schedules the progress
                        // poll), blinking stops and the label is forced visible, since a blink
                        // tick may have left it hidden.
                        case Playing:
                            updateProgressDisplay();
                            updatePlayPauseButtons(true);
                            if (currentTimeView != null) {
                                if (blinkTimer != null) {
                                    blinkTimer.stop();
                                }
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: play shows, pause hides and the time label starts blinking;
                        // buttons are looked up lazily because onStop or a new layout may leave
                        // the fields null.
                        case Paused:
                            if (playButton == null) {
                                playButton = (ImageButton) findViewById(R.id.play);
                            }
                            if (playButton != null) {
                                playButton.setVisibility(View.VISIBLE);
                            }

                            if (pauseButton == null) {
                                pauseButton = (ImageButton) findViewById(R.id.pause);
                            }
                            if (pauseButton != null) {
                                pauseButton.setVisibility(View.GONE);
                            }

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Preparing: the title is taken from the service, the pause button shows,
                        // and both seek bar and time label restart from zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (currentTimeView != null) {
                                if (blinkTimer != null) {
                                    blinkTimer.stop();
                                }
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // Stopped: the seek bar is looked up again because onStop clears that
                        // field; the title is blanked unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (currentTimeView != null) {
                                if (blinkTimer != null) {
                                    blinkTimer.stop();
                                }
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // After any state change the whole list redraws so row indicators follow;
                    // recyclerView is set in onCreate, before any receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }

                // The same position updates both seek bar and label; without a seek bar only the
                // label changes.
                if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                        return;
                    }

                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }

                if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");

                    // Null or empty text becomes the no_track string; when the service is stopped
                    // and the title is not already no_track, the new text is replaced by an empty
                    // string so the title stays blank after a stop.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                    return;
                }

                // TRACK_CHANGED is in the filter but needs no work here; ERROR shows its message
                // as the title, and a missing message leaves the title unchanged.
                if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action))
                    if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                    String statusMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                    if (statusMessage != null) {
                        setTrackTitle(statusMessage);
                    }
                }
            }
        }
    }

    /**
     * Binding callbacks for the audio service: on connect the activity and service settle on one
     * playlist, then any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service; the null checks
            // below cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Shows the current time and buttons at once if the service is already playing this
            // playlist.
            updateProgressDisplay();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service has no or an empty playlist it takes this one; if it holds a matching
            // one, this activity adopts the service's instance so both share index and state; a
            // different non-empty playlist keeps playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the adopted instance so rows reflect the service's
                    // index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The launch index plays only when the service is stopped, or paused on another
                // playlist; it is consumed either way, so launching with AutoPlayTrack 2 while
                // this playlist is already playing does not restart it.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    // Unlike refreshPlaylistView, this path plays track 0 without checking the
                    // service's state.
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service: it is pointed at the shared cache file, the
     * activity's own cache file is merged in, and only after both calls a sync task starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same ServiceBinder pattern as the audio connection, but with no null check before
            // use.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile(CACHE_DATA_FILENAME);
            audioCacheService.loadAndMerge("Shoutcastradio_1599840723_4bf804c685_cache.dat");
            // A new task on every connect, since an AsyncTask runs only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1599840723_4bf804c685.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName) {
            // Also drops cacheBinding.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Ticks while the service is paused on this playlist, flipping the time label between visible
     * and invisible; the Playing, Preparing and Stopped handlers and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flips the phase: a tick with false hides the label and sets true, the next shows
                // it and sets false.
                timeBlinkVisible = (timeBlinkVisible ? false : true);
            }
        }
    });

    /**
     * Maps a ringtone type to its display name for messages: 1 ringtone, 2 notification sound, 4
     * alarm sound.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                // Any other value throws, including 3, which is the PERMISSION_SET_ALARM request
                // code rather than the alarm type.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Builds the now-playing line for one item and always wraps it in the listening_to format,
     * even when the inner text is empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String str1 = audioItem.title;
            // With a title, present parts follow in brackets, joined by commas: title Song, no
            // artist, album A and year 1999 give "Song (A, 1999)"; without artist, album or year
            // the title stands alone.
            if (str1 != null && str1.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String str2 = str1 + " (";
                    if (hasArtist) {
                        str2 = str2 + artist;
                        if (hasAlbum) {
                            str2 = str2 + ", " + album;
                        }
                        if (hasYear) {
                            str2 = str2 + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        str2 = str2 + album;
                        if (hasYear) {
                            str2 = str2 + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        str2 = str2 + year;
                    }
                    str1 = str2 + ")";
                }

                // Remote items add a space and their uri after the titled text.
                if (audioItem.isRemote()) {
                    str = (str1.length() > 0 ? str1 + " " : str1) + audioItem.uri;
                }
                else {
                    str = str1;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // An untitled item falls back to its uri; an item with neither gives the empty
                // string.
                str = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Shows exactly one of play and pause; the views are found lazily in case the fields are still
     * null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing state only counts while the service is on this playlist, so another playlist's
        // playback still shows the play button here.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches the player-control clicks by view id; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this playlist to the service and starts it with the playlist's
                // current index, or 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getRadioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop go to whatever the service is playing, even another playlist.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Previous and next reach the service only while it plays this playlist; otherwise
                // only the local selection moves and the list redraws, and with no playlist a
                // toast reports it.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE; any other saved mode counts as not
                // SEQUENTIAL and switches to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF, so the first tap sets ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (currentRepeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * From Android 6.0 writing system settings needs an explicit user grant checked with
     * Settings.System.canWrite; older versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request and explains it in a dialog; OK opens the system write-settings screen
     * for this package, whose return lands in onActivityResult, while Cancel or Back drops the
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev241078.app226678");
                                intent.setData(uri);
                                startActivityForResult(intent, RESULT_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    // Back or an outside tap does not call the click listener, so the pending
                    // request is cleared here as well.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Finds the label lazily; when the layout has none the text is silently dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text first, so it is saved and restored even when the view does not exist yet.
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
     * Null or empty text shows nothing; otherwise the single shared toast is updated and shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores it under
     * REPEAT_MODE with a synchronous commit; a null or empty status shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusStr) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusStr != null && statusStr.length() > 0) {
            showToast(statusStr);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to whatever playlist the service holds,
     * then stores it under PLAYLIST_MODE, where getPlaylistMode reads it back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusStr) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved as the enum name, which getPlaylistMode turns back into the constant with
                // valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusStr != null && statusStr.length() > 0) {
            showToast(statusStr);
        }
    }

    /**
     * Picks the control colours and tints the play, pause and stop icons and the title and time
     * text with them.
     */
    private void applyToolbarColor(int toolbarColor) {
        int primary;
        int accent;

        // -1 means no explicit colour: the toolbar theme's text colour is used, or the previous
        // primaryColor when no toolbar theme attribute is set.
        if (toolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                int textColor = ThemeUtils.getTextColor(themeContext);
                primary = textColor;
            }
            else {
                primary = primaryColor;
            }
        }
        else {
            primary = toolbarColor;
        }
        // Without a toolbar theme, the accent stays equal to the primary colour.
        accent = primary;
        primaryColor = primary;

        int toolbarStyleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarStyleResId);
            accent = ThemeUtils.getAccentColor(toolbarContext, primary);
        }
        // Stored, but only primaryColor is applied to views below.
        secondaryColor = accent;

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        // A local lookup; the field of the same name is left as it was.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * resId is used as a playlist index here; type is 1, 2 or 4. After the storage, playlist,
     * index, live-stream and cellular checks it hands the item, its folder and the type to
     * SetRingtoneService, and every failed check ends in a toast.
     */
    private void setRingtone(int resId, int type) {
        // Needs external storage mounted; the failure message names the type through getTypeName.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(resId)) {
                    audioItem = playlist.getItem(resId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && type == 1) {
                        // Only ringtones require a cellular radio; notification and alarm sounds
                        // do not.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED, so read-only media counts as
     * not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * No TelephonyManager counts as having a radio; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of a ringtone request: makes sure WRITE_EXTERNAL_STORAGE is granted, then calls
     * setRingtone with the mapped type. The permission request code is the type itself, so
     * onRequestPermissionsResult can resume it; for example PERMISSION_SET_ALARM 3 ends in
     * setRingtone(track, 4).
     */
    private void applyWithStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the explanation dialog comes first and OK makes
            // the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still holds type here unless it
                                        // was reset, so the request code matches the direct path
                                        // below.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599840723_4bf804c685.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Already granted: the ringtone is set straight away and the pending request cleared.
            switch (type) {
                case PERMISSION_SET_RINGTONE:
                    setRingtone(track, 1);
                    break;
                case PERMISSION_SET_NOTIFICATION:
                    setRingtone(track, 2);
                    break;
                case PERMISSION_SET_ALARM:
                    setRingtone(track, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Scrolls to the row stored under listIndex in this activity's private preferences, row 0 when
     * nothing is stored.
     */
    private void restoreScrollPosition() {
        int scrollIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * The service counts as playing this playlist only when both exist and isSamePlaylist() matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index; nothing is saved without a layout manager.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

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
     * A named preferences file for repeat and shuffle modes, separate from the getPreferences file
     * that holds scroll position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        // valueOf below throws for a stored name that is not a ShuffleMode constant.
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void applyPlaylist(Playlist playlist) {
        // The playlist is handed over only when the service has none, holds this very playlist, or
        // holds one that isSamePlaylist() matches. A service playing some other playlist is
        // left untouched, through the early return below.
        if (audioService != null && playlist != null) {
            // With no service playlist the index and state sync is skipped and the new playlist is
            // handed over as it stands.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very instance there is nothing to copy
                // across.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service playlist's index is trusted only while it still points at the
                    // service's current item; otherwise the item is found again in the new
                    // playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Lookup by item first, then by uri; for example, an item that moved
                            // from row 4 to row 2 gives 2, and an item missing from the new list
                            // gives -1.
                            trackIndex = playlist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new playlist's current index as it
                    // was.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's state so rows show playing or paused correctly.
                playlist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri is never new; any other uri is new unless it equals the last one whose lookup
     * failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreScrollPosition finds the row after recreation or a
        // playlist reload.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Cancels any running info lookup, stops blinking and unregisters the playlist receiver if
     * onStop left it registered.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio menu, pins share to the action bar, and keeps the refresh item only when
     * needRefreshAction is set; a refresh requested before the menu existed starts its spinner
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through a base-class overload that takes the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * skip true means handled here; false hands the item to the base class, which also happens for
     * shuffle items after they are applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean skip = true;
        switch (menuItem.getItemId()) {
            // Repeat items apply only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    skip = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    skip = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    skip = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                skip = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                skip = false;
                break;

            // Saves the scroll row so the re-expanded list reopens there, then restarts expansion;
            // the spinner shows until PLAYLIST_EXPANDED or an ERROR broadcast.
            case R.id.refresh:
                saveScrollPosition();
                startPlaylistExpand();

                getRadioEventName();
                getActivityTitleForAnalytics();
                break;

            // Stops whatever the service is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                String shareText = "";
                // The service's now-playing text is preferred, unless empty or equal to no_track;
                // a remote current item adds its uri after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String nt = audioService.getNowPlayingText();
                    boolean noText = nt == null || nt.length() <= 0 || nt.equals(getString(R.string.no_track));
                    shareText = noText ? shareText
                            : getString(R.string.listening_to, nt);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the local playlist's current item is described
                    // instead.
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the station name when neither source gave text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, defaultTitleRes));
                }

                // Sent as a plain-text ACTION_SEND intent.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                skip = false;
                break;
        }

        return skip || super.onOptionsItemSelected(menuItem);
    }

    /**
     * After the base class, a content ad is loaded into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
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

    /**
     * Always returns "radio_event".
     */
    private static String getRadioEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);

            getRadioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu; each item's id is the track index, and its group id selects the
     * action in onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry appears only for a non-null item, which also titles the
                // menu.
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a cellular radio, matching the check in setRingtone.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a chosen context item by group id, using the item id as the track index; an id of -1
     * goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id != -1) {
            boolean handled = true;
            int group = menuItem.getGroupId();
            switch (group) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // lookup.
                case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        // Write-settings access is needed first; only then is storage permission
                        // checked, and the same order applies to the notification and alarm
                        // entries.
                        if (canWriteSettings()) {
                            applyWithStoragePermission(PERMISSION_SET_RINGTONE, id);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, id);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(PERMISSION_SET_NOTIFICATION, id);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, id);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(PERMISSION_SET_ALARM, id);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, id);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent intent = null;

                        String messageText;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                messageText = getNowPlayingText(item);
                                // getNowPlayingText always wraps its text, so this fallback needs
                                // the formatted string itself to be empty.
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to,
                                            StationNames.getName(this, defaultTitleRes));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", messageText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Downloads through the bound cache service, or starts it with a DOWNLOAD intent
                // when not bound; non-downloadable items and live streams are skipped.
                case CONTEXT_MENU_CACHE_GROUP_ID:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:

                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes through the bound service, or sends a DELETE intent to the cache service
                // when not bound.
                case CONTEXT_MENU_DELETE_CACHED_GROUP_ID:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Queues a download and gives the cache service a PendingIntent that plays the
                // track on the audio service once done; a second PendingIntent lets the service
                // reload this activity's playlist file.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the play and load intents do not match and replace each other.
                            int requestCode = RequestCodes.next();

                            Playlist pl = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1599840723_4bf804c685_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                            }

                            Intent loadIntent = Shoutcastradio_1599840723_4bf804c685_PlaylistManager.createLoadIntent(this, Shoutcastradio_1599840723_4bf804c685.PLAYLIST_FILENAME);
                            int loadRequestCode = RequestCodes.next();
                            // Flags 0: no update or one-shot behaviour is requested.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                // The bound service takes the play intent directly; otherwise a
                                // DOWNLOAD intent carries it with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }

                                getRadioEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Play and resume both go through playTrack, which sets the index and starts the
                // service.
                case CONTEXT_MENU_PLAY_GROUP_ID:
                case CONTEXT_MENU_RESUME_GROUP_ID:
                    playTrack(id);

                    getRadioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PAUSE_GROUP_ID:

                    if (audioService != null && playlist != null) {
                        boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only on the row the service is currently playing from
                        // this playlist; other rows are ignored.
                        if (inPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP_GROUP_ID:

                    if (audioService != null && playlist != null) {
                        boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (inPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart zeroes the position: for the service's current track on this playlist it
                // resets the service and the cache progress, for any other row only the cache
                // progress when the cache service is bound.
                case CONTEXT_MENU_RESTART_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (inPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Resets the playback position without sending a play or pause
                            // command.
                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Unknown groups go to the base class and its result is returned.
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
            return handled;
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the two track-info dialogs; other ids go to the base class. onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            // Indeterminate progress shown while a lookup runs.
            case DIALOG_TRACK_INFO_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                if (progressDialog != null) {
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the lookup and removes the dialog, so the next showDialog
                    // builds it afresh; with no task running, cancel leaves the item set.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                           @Override
                                                           public void onCancel(DialogInterface arg0) {
                                                               if (trackInfoTask != null) {
                                                                   trackInfoTask.cancel(true);
                                                                   trackInfoTask = null;
                                                                   trackInfoItem = null;
                                                                   removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                                                               }
                                                           }
                                                       }
                    );
                }
                break;

            case DIALOG_TRACK_INFO_RESULT_ID:
                // Kept in trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads
                // the scroll offset from.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                // Clearing the flag makes onPrepareDialog skip filling if the
                                // dialog is shown again by recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface paramDialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    /**
     * Fills the result dialog from the track-info fields, or starts the lookup when the progress
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_RESULT_ID) {
            // A recreated result dialog with nothing to show is left as built.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // A missing title shows the track_has_no_title text.
            String title = null;
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                else {
                    title = trackInfoTitle;
                }
                textView.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section shows heading, divider and text when its value is non-empty
            // and hides all three otherwise; artist, album, year, shoutcast and description follow
            // the same pattern.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the description's layout, restoring
                    // the saved offset.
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
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS_ID) {
            // Runs each time the progress dialog is shown, including after recreation, when
            // trackInfoItem comes from the bundle.
            final AudioItem item = trackInfoItem;
            // No item to look up: the dialog's removal is posted to the handler instead of done
            // during its own prepare call.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    });
                }
                return;
            }

            // For a live stream, a uri equal to the last failure shows the dialog at once with
            // empty stream info; any other uri starts a StreamInfoTask.
            if (item.type.isLiveStream()) {
                String currentHtml = item.uri;
                boolean newHtml = isNewHtml(currentHtml);
                if (!newHtml) {
                    showTrackInfoDialog(item, TrackInfo2.empty());
                }
                else {
                    trackInfoItem = item;
                    StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                        @Override
                        public void onResult(TrackInfo2 info) {
                            showTrackInfoDialog(item, info);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            // Records the failure for isNewHtml; no dialog change happens here.
                            lastBadHtml = url;
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
            else {
                // Files and remote tracks use the TrackInfo lookups, whose callback hands the
                // result to ShowTrackInfoCallback for this activity and item.
                trackInfoItem = item;
                TrackInfoCallback filename = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        new Shoutcastradio_1599840723_4bf804c685$ShowTrackInfoCallback(Shoutcastradio_1599840723_4bf804c685.this, item).onTrackInfo(info);
                    }
                };

                // Assets are opened through AssetManager, with the playlist folder prefixed when
                // it is set; for example folder music and uri a.mp3 open music/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(filename);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfoDialog(item, null);
                                }
                            });
                        }
                    }
                }
                else {
                    // Remote items are looked up by uri.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(filename);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Group ids for the row context menu; the item id holds the track index.
     */
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_SET_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_SET_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int CONTEXT_MENU_CACHE_GROUP_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP_ID = 14;
    private static final int CONTEXT_MENU_RESUME_GROUP_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_RESTART_GROUP_ID = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_GROUP_ID = 19;

    /**
     * Ids for showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;
    private static final int DIALOG_TRACK_INFO_RESULT_ID = 2;

    /**
     * Ends a lookup: clears the task and item at once, then on the main thread removes the
     * progress dialog, fills the track-info fields from the track and the stream metadata, and
     * shows the result dialog.
     */
    void showTrackInfoDialog(final AudioItem track, final TrackInfo2 metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    String title = null;
                    String shoutcastInfo = "";
                    // Stream details are added only for real metadata; null or the shared empty
                    // instance, compared by identity, leave just the track title.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title goes two lines below the track title, so track
                        // Station with song Intro gives "Station", a blank line, then "Intro".
                        if (metadata.getSongTitle().length() > 0) {
                            title = track.title + lineSep + lineSep + metadata.getSongTitle();
                        }
                        else {
                            title = track.title;
                        }
                        // A status of 0 reads as offline and any other value as online. The
                        // listener, peak, max and bitrate lines follow, one per line.
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        title = track.title;
                    }
                    // Written before showDialog so onPrepareDialog reads them.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every lookup that ends here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description comes from the playlist item, not the metadata.
                    trackInfoDescription = track.description;

                    // A new result starts at the top; only a recreated dialog uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first, since onPrepareDialog fills nothing while it
                    // is false.
                    showDialog(DIALOG_TRACK_INFO_RESULT_ID);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Shows the current playlist in the list and then runs any pending autoplay; nothing happens
     * before onCreate sets recyclerView.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1599840723_4bf804c685));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the row saved by saveScrollPosition.
        restoreScrollPosition();

        // Autoplay here needs both playlist and service; if the service is not yet bound,
        // onServiceConnected handles it instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // The launch index plays only when the service is stopped or paused on another
                // playlist, and is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnLoad = false;
            }
            else if (autoPlayOnLoad) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Unlike onServiceConnected, autoPlayOnLoad here also requires the service to be
                // stopped or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * Selects the track, then, when both the adapter item and the service exist, gives the service
     * this playlist and starts playback at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter must be a PlaylistAdapter; without one, or without a service, only the index
        // changes.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);

            // Started, so playback outlives this activity's binding.
            startService(intent);

            // Clearing the view reference makes updateProgressDisplay read the new title from the
            // service.
            trackTitleView = null;
            // Binding with the play intent covers the case where onStart's bind has not completed
            // or was never made.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateProgressDisplay();
            }
        }
    }

    /**
     * Asks the manager service to build the playlist from the resource arrays and save it
     * afterwards; a skeleton playlist with asset path, modes and owner id is published first,
     * since the manager reads the current playlist through its static setter.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Shoutcastradio_1599840723_4bf804c685_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        String sectionId = "Shoutcastradio_1599840723_4bf804c685/radio_playlist_49";
        expander.assetPath = sectionId;
        Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.expandMode = expandMode;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = loopMode;

        // The class name serves as the playlist id.
        String ownerId = getClass().getName();
        expander.id = ownerId;

        Playlist playlist = expander.build();
        Shoutcastradio_1599840723_4bf804c685_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840723_4bf804c685_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840723_4bf804c685_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840723_4bf804c685_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840723_4bf804c685_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner now, or marks it pending until the menu exists.
        showRefreshAction();
    }

    /**
     * Asks the manager service to write the current playlist to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.action.SAVE",
                null,
                this,
                Shoutcastradio_1599840723_4bf804c685_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Published before the intent is sent, because the manager reads the playlist from this
        // static slot rather than from the intent.
        Shoutcastradio_1599840723_4bf804c685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the time and buttons while the service plays this playlist and, when it is playing,
     * schedules the first progress poll a second later.
     */
    private void updateProgressDisplay() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                // With no track, the time reads 0:00 and only the buttons update.
                if (audioService.hasTrack()) {
                    // The title is read from the service only after its view reference was
                    // cleared, as playTrack and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    // -1 means no known position and is shown as 0:00.
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // Polling needs the time label, since the first poll is posted on it.
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position once a second while it is playing; the first non-playing poll
     * stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Uses the seek bar when present; otherwise the same logic runs on the time
                    // label alone.
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }

                    // Rescheduled on the seek bar, so onStop clearing that field moves later polls
                    // onto the time label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager service to load the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long timeoutMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.action.LOAD",
                null,
                this,
                Shoutcastradio_1599840723_4bf804c685_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", Shoutcastradio_1599840723_4bf804c685.PLAYLIST_FILENAME);
        // The maximum age the saved copy may have; callers pass 86400000 ms, which is 24 hours, or
        // 0 when onCreate is restoring a track-info dialog.
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
                timeoutMillis);
        startService(intent);
    }

    /**
     * Binds the audio service once per start, binds the cache service, registers the three local
     * receivers once each, and shows the current progress.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, since the preference can change while the activity is stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped when a bind is already pending, for example one started by playTrack.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START");
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            intent.setClass(this, AudioService.class);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache-service bind triggers a new CacheSyncTask through cacheServiceConnection.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Registered with the local broadcast manager, so only broadcasts sent within this process
        // arrive.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            // The category matches the one the broadcasting services set, assuming they add it.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840723_4bf804c685.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateProgressDisplay();
    }

    /**
     * Saves the playlist when allowed, cancels the cache sync, unbinds both services, unregisters
     * receivers, and drops view references so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two writes do not overlap.
        if (playlistExpandable && playlist != null && !Shoutcastradio_1599840723_4bf804c685_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBindRequested is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next updateProgressDisplay re-reads the title and the Stopped handler
        // looks the seek bar up again.
        trackTitleView = null;
        seekBar = null;

        // A running expansion shows its spinner again only via onCreate or a new refresh.
        hideRefreshAction();
    }

    /**
     * Saves the track-info state, the status text and the refresh and expand flags for onCreate to
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved only while a lookup is pending, so onCreate can tell a lookup was interrupted.
        if (trackInfoItem != null) {
            state.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        state.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View titleView = trackInfoView.findViewById(R.id.scrollview);
            if (titleView != null) {
                trackInfoScrollY = titleView.getScrollY();
                state.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(Shoutcastradio_1599840723_4bf804c685.SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(Shoutcastradio_1599840723_4bf804c685.SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(Shoutcastradio_1599840723_4bf804c685.SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(Shoutcastradio_1599840723_4bf804c685.SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(Shoutcastradio_1599840723_4bf804c685.SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(Shoutcastradio_1599840723_4bf804c685.SAVED_STATE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        // Keeps a spinner requested before the menu existed pending across recreation.
        state.putBoolean(SAVED_STATE_START_PROGRESS_ANIM_WHEN_READY, progressStartPending);
        state.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Expands the refresh item's action view to show progress, or remembers the request in
     * progressStartPending until onCreateOptionsMenu can act on it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists and always clears the pending flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores saved state, reads the autoplay extra, then loads or
     * builds the playlist; the bound services and receivers come later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599840723_4bf804c685_activity_title);

        // The controls live in a ViewStub that is inflated here with the radio controls layout.
        ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            playerControls.setInflatedId(View.NO_ID);
            if (playerControls.inflate() == null) {
                playerControls.setVisibility(View.GONE);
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

        // Set up before any refreshPlaylistView call, which needs the recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already resolved.
        if (defaultTitleRes == -1) {
            defaultTitleRes = StationNames.getDefaultIndex(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoPending;
        // A bundle means recreation: the dialog flags, track-info fields, status text and refresh
        // flags come back, and a saved item marks a lookup as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(Shoutcastradio_1599840723_4bf804c685.SAVED_STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            // Restoring the title through setTrackTitle also writes it into the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_ANIM_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only the launch index can trigger autoplay from here.
        autoPlayOnLoad = false;

        // A load already under way is not restarted; its broadcast updates this activity through
        // the receiver registered in onStart.
        if (!Shoutcastradio_1599840723_4bf804c685_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded asynchronously by the manager; otherwise it is
            // built here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840723_4bf804c685_track_types, R.array.Shoutcastradio_1599840723_4bf804c685_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved copy up to 24 hours old; while track info is
                // shown or pending, 0 is passed instead.
                long timeoutMillis = !showingTrackInfo && !trackInfoPending
                        ? 86400000L : 0L;
                loadPlaylist(timeoutMillis);
            }
            else {
                // Same skeleton as startPlaylistExpand, but filled directly from the four resource
                // arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                String sectionId = "Shoutcastradio_1599840723_4bf804c685/radio_playlist_49";
                expander.assetPath = sectionId;

                expander = expander.fromResources(this,
                        R.array.Shoutcastradio_1599840723_4bf804c685_track_files,
                        R.array.Shoutcastradio_1599840723_4bf804c685_track_titles,
                        R.array.Shoutcastradio_1599840723_4bf804c685_track_descriptions,
                        R.array.Shoutcastradio_1599840723_4bf804c685_track_types);
                Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.expandMode = expandMode;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
                expander.repeatMode = loopMode;

                String ownerId = getClass().getName();
                expander.id = ownerId;

                // Built synchronously, so the list appears without any manager broadcast.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // During a load the flags are worked out again only on a fresh start; after recreation
            // the bundle values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599840723_4bf804c685_track_types, R.array.Shoutcastradio_1599840723_4bf804c685_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner while the manager is expanding.
            if (Shoutcastradio_1599840723_4bf804c685_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colours until a swatch colour arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return from the write-settings screen a granted, still-pending request moves on to the
     * storage step; a refusal clears it. Other request codes only reach the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, only whether writing is now allowed.
        if (requestCode == RESULT_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    applyWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the type passed to requestPermissions; a grant sets the ringtone for the
     * pending track with the mapped type, and a denial does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Unknown codes go to the base class.
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;
            }
            case PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;
            }
            case PERMISSION_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared on every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, a restart re-runs expansion when the manager's stored status is
     * EXPANDED and reloads a saved copy up to 24 hours old when it is SAVED; other statuses start
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // The status the manager stored last.
            PlaylistStatus expanderStatus = Shoutcastradio_1599840723_4bf804c685_PlaylistManager.readStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (expanderStatus == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours, the same age limit onCreate uses.
                long timeoutMillis = 86400000L;
                loadPlaylist(timeoutMillis);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
