/*
 * Shows a list of radio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, with a bound AudioCacheService tracking downloads and cache state for each row.
 * onCreate either builds the list straight from resource arrays or asks the
 * Radio13944_PlaylistManager service to load or expand it. Those results come back as local
 * broadcasts to PlaylistManagerReceiver, which takes the list from the manager's static slot,
 * syncs it with the audio service and rebinds the adapter. Playback changes come back through
 * AudioServiceReceiver and drive the play/pause buttons, the time text, the seek bar and a
 * blinking time while paused. Services are bound and receivers registered in onStart and released
 * in onStop. CacheSyncTask reads the playlist and both services from a background thread after the
 * cache service connects.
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, and as PlaylistAdapter's row-click and
 * context-menu listener, so row taps and long presses come back here with a row position.
 */
public class Radio13944 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen. onActivityResult matches it there, apart
     * from the 1 to 3 permission codes that go to onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * -1 means no station index yet; onCreate swaps in StationNames.getDefaultIndex, and the share
     * actions use it for their fallback text.
     */
    int themeId = -1;

    /**
     * Holds the last toolbar swatch colour that was not white; onToolbarSwatchReady also paints it
     * behind the music controls.
     */
    private int toolbarColor;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * requestCode 1, 2 or 3 picks ringtone, notification or alarm, and itemId is the row position.
     * Both are stored first so the permission dialog and onRequestPermissionsResult can find the
     * row later. Example: group 2 on row 5 stores 2 and 5 and, once storage permission is held,
     * calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void startSetRingtone(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show permission rationale dialog
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, not the parameter,
                                        // because the dialog answers after this method has
                                        // returned; the result comes back in
                                        // onRequestPermissionsResult under the same 1 to 3 code.
                                        ActivityCompat.requestPermissions(Radio13944.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button, or any other answer, clears the
                                        // pending pair, so a later grant cannot act on a stale
                                        // row.
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the rationale dialog drops the request in the same
                                // way as Cancel.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            }
            else  {
                // No permission rationale needed - just request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returns without setting anything. The sound is applied later from
            // onRequestPermissionsResult, which also clears the pending pair.
            return;
        }

        // A code other than 1, 2 or 3 matches no case, so nothing is set and the pending pair is
        // still cleared below.
        switch (requestCode) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }

        // -1 in both fields means nothing is pending; onActivityResult resumes a request only when
        // both differ from -1.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Handles the broadcasts from the playlist manager service: loaded, not loaded, expanded,
     * saved and error. The new list is never sent in the broadcast. It is taken from
     * Radio13944_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded from saved file - hand it to the service if the service has
                // no playlist or is already using this one
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Repeat is reset to OFF on every load. Shuffle comes from getPlayMode, so a mode
                // saved in the preferences wins over the one stored in the file.
                final Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistShuffleMode = getPlayMode();

                // Null means the manager holds no list. In that case the current list and the
                // UI stay as they are.
                Playlist loaded = Radio13944_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    // Gives the service the new list while keeping its current track. The
                    // setPlaylist call further down repeats the handover when the service was
                    // already on this list or had none.
                    syncServicePlaylist(playlist);

                    // refreshList creates or updates the adapter and may start a pending
                    // auto-play. savePlaylist then writes the list back with the modes just
                    // applied.
                    refreshList();
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        // 3 is the player type this class passes to the service each time it hands
                        // the service a list or starts playback.
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // When the service is paused on this list, the time text starts blinking, as
                    // onServiceConnected does after binding.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
                return;
            }

            if ("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist - expand it from the resources
                expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED, but nothing is saved here, since the expand request
            // already asks the manager to save afterwards, and the blink check is skipped.
            if ("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist expanded from url list - update adapter
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistShuffleMode = getPlayMode();

                Playlist loaded = Radio13944_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returns no list, so the spinner always stops once an
                // expansion ends.
                stopRefreshAnimation();
                return;
            }

            // A finished save needs no change on screen.
            if ("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                return;
            }

            if ("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds the name of a PlaylistStatus constant. Only
                // ERROR_EXPANDING stops the refresh animation; other error statuses leave it as it
                // is.
                String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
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
     * Unlike the other receivers, it can stay registered past onStop while no playlist has
     * arrived; onDestroy then unregisters it.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private boolean isRetaining;
    private static boolean sEnabled = true;

    /**
     * True when the resource arrays hold entries that Playlist.isExpandable reports need
     * expanding. It controls loading from the saved JSON file, saving in onStop, reloading in
     * onRestart, and it is kept across instance-state saves.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false; when true, refreshList and onServiceConnected start row 0.
     */
    private boolean autoPlayFirst;
    /**
     * Row index from the "AutoPlayTrack" launch extra, with -1 meaning none. Whichever of
     * refreshList or onServiceConnected runs first with a bound service uses it once and resets it
     * to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * These two carry a ringtone request across the storage-permission dialog and the
     * write-settings screen: 1 to 3 for the sound type and the row position. -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Read from PodcastPreferences in each onStart; the service itself is always given player type
     * 3 by this class.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list bound to the adapter. onServiceConnected may replace it with the service's own list
     * object when the two match, so both sides then share one instance.
     */
    private Playlist playlist;
    /**
     * Reused by showToast, so quick mode changes replace the text of one toast rather than queue
     * several.
     */
    private Toast toast = null;

    private int iconColor = -536870913;
    private int dimmedIconColor = -536870913;

    /**
     * The track-info fetch in progress, if any. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when showTrackInfo gets a result.
     */
    TrackInfoTask trackInfoTask;

    private AudioService audioService;
    private String statusText;

    /**
     * The row whose info is being fetched. It is saved as the "GettingTrackInfo" parcelable, and
     * on restore onCreate treats a non-null value as a pending info request.
     */
    AudioItem pendingTrackItem;

    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * Texts for the info dialog that showTrackInfo fills and onPrepareDialog shows. An empty or
     * null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Compared by isNewBadHtml: a live stream whose URI equals this value skips the fetch and
     * shows empty info. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * bindPending stops onStart from binding twice while a connection is still in progress; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Views are looked up lazily and cached. onStop drops seekBar and trackTitleView so they are
     * looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheServiceConnection. While the cache service is not bound, the context-menu
     * actions fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheConnection serviceHandle;

    /**
     * Gates for the context-menu sound and share entries. onCreateItemContextMenu and
     * onContextItemSelected both check them, so an entry that is off can neither be shown nor act.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share item is pinned with its icon; when false, it is removed from
     * the options menu.
     */
    private boolean shareInMenu = true;

    /**
     * needRefreshAction keeps the refresh item in the options menu and is set for expandable
     * lists. startProgressWhenReady records a spinner request made before that item existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * True while the info dialog is up; its OK and cancel handlers clear it. While it is set,
     * onCreate loads the saved list with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    /**
     * Each tick flips the time text between visible and invisible. It starts on Paused and stops
     * on Stopped, Playing and Preparing, which also force the text visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the text.
     */
    private boolean blinkOn = false;

    /**
     * Acts only when the service holds this screen's list. The title is re-fetched only when the
     * cached title view is gone, as after onStop or playTrack. A position of -1 shows "0:00", and
     * while playing the time is refreshed again one second later by progressUpdater.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getPosition();
                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Drops every broadcast unless the service holds this screen's list, so audio started from
     * another list leaves this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of an AudioService.PlaybackState constant.
                AudioService.PlaybackState nextState = AudioService.PlaybackState.valueOf(state);

                switch (nextState) {
                    // Stopped resets the seek bar and the time, shows the play button and ends the
                    // blink with the text visible. The title is cleared unless it already shows
                    // the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts the blink that marks a paused track.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the one-second position updates as well as
                        // refreshing the title and time.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing already shows the pause button so the user can stop a slow start,
                    // and it resets progress to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every row is redrawn after any state change, so per-row playing markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0. The seek bar is updated only when it has been
                    // found; the time text is updated either way.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track text. A real title that arrives
                // while stopped is blanked unless the status already reads no_track, as in the
                // Stopped case.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            &&  statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line and, through setTrackTitle, the
                // saved status text.
                String error = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }

    }


    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Handles the return from the write-settings screen. If writing is now allowed, the stored
     * request is run again through startSetRingtone, which next checks storage permission; if not,
     * the pending pair is dropped. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    startSetRingtone(pendingRequestCode, pendingItemId);
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs once the cache service connects and brings each row's cache entry in line with files on
     * disk, the cache preferences and the service's playback. It reads the activity's fields
     * through radio on a background thread and returns a Boolean that tells onPostExecute whether
     * to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio13944 radio;

        @Override
        protected Object doInBackground(final Object[] args) {
            Playlist currentPlaylist = radio.playlist;
            boolean updatedList = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // Both cache preferences are read once per run, so each row is judged by the same
                // settings.
                boolean keepCache = CachePrefs.isCacheEnabled();
                boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // sameList is true when the service plays this list. When it is not,
                    // serviceItem is an empty item, and isCurrent is only used together with
                    // sameList.
                    boolean sameList = radio.playlist.matches(radio.audioService.getPlaylist());
                    AudioItem serviceItem = (sameList ? radio.audioService.getCurrentItem() : AudioItem.empty());

                    for (int ix = 0, sz = radio.playlist.size(); ix < sz && !isCancelled(); ix++) {
                        AudioItem item = radio.playlist.getItem(ix);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(serviceItem);
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A complete entry is marked incomplete when caching is off or its
                                // file is gone. Example: with keepCache false, every complete row
                                // is reset.
                                if (cacheItem.complete) {
                                    if (!keepCache || !radio.hasSavedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setComplete(uri, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && radio.hasSavedFile(cacheItem.fileName))
                                        radio.audioCacheService.setComplete(uri, true);
                                    else
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    updatedList = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading, but
                                // only for remote items that are not live streams.
                                if (downloadQueued && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        radio.audioCacheService.startDownload(item.uri);
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updatedList = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state
                            // continue skips it, and nothing is marked as changed for it.
                            if (sameList && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming())
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!radio.audioService.isPaused())
                                        continue;
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                updatedList = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the completeness rules apply; playback
                    // states are left as they are.
                    for (int ix = 0, sz = radio.playlist.size(); ix < sz && !isCancelled(); ix++) {
                        AudioItem item = radio.playlist.getItem(ix);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    // A complete entry whose file is kept needs no change, so
                                    // continue skips setting updatedList.
                                    if (keepCache && radio.hasSavedFile(cacheItem.fileName))
                                        continue;
                                    radio.audioCacheService.setComplete(uri, false);
                                } else {
                                    // Entries neither complete nor DOWNLOADED are not touched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepCache && radio.hasSavedFile(cacheItem.fileName))
                                        radio.audioCacheService.setComplete(uri, true);
                                    else
                                        radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updatedList = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return updatedList;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updatedList = (Boolean) result;
            // The isCancelled check keeps a cancelled run from touching the list, since onStop
            // cancels the task.
            if (!isCancelled() && updatedList && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the URI for remote
     * items, and falls back to the bare URI when there is no title. Example: title "Song", no
     * artist, album "Live", year "1999", remote URI u gives "Song (Live, 1999) u". The result is
     * always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackName = item.title;
            String trackUri = item.uri;
            if (trackName != null && trackName.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                if (trackArtist != null && trackArtist.length() > 0)
                    hasArtist = true;
                if (trackAlbum != null && trackAlbum.length() > 0)
                    hasAlbum = true;
                if (trackYear != null && trackYear.length() > 0)
                    hasYear = true;
                if (hasArtist || hasAlbum || hasYear) {
                    title = trackName + " (";
                    if (hasArtist) {
                        title += trackArtist;
                        if (hasAlbum)
                            title += ", " + trackAlbum;
                        if (hasYear)
                            title += ", " + trackYear;
                    }
                    else if (hasAlbum) {
                        title += trackAlbum;
                        if (hasYear)
                            title += ", " + trackYear;
                    }
                    else if (hasYear)
                        title += trackYear;
                    title += ")";
                }
                else
                    title = trackName;

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += trackUri;
                }
            }
            else if (trackUri != null && trackUri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Shows exactly one of play or pause. Pause shows only when start is true and the service
     * holds this list. Example: start true while another list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean start) {
        boolean play = start && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            }
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A white swatch leaves the controls background as it was; the text colour is applied to
        // the icons in every case.
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textColor);
    }

    /**
     * Returns "radio_event" in lower case.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v)
    {
        if (v == null)
            return;
        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Play hands this list to the service and sends the play action with the list's
            // current index, or 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Radio13944.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE",
                        3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop are sent to the service whatever list it holds, unlike the row menu's
            // pause and stop.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        Radio13944.this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Radio13944.this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // Previous goes to the service when it plays this list. Otherwise it only moves the
            // local current index and redraws, and with no list it shows an error toast.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        Radio13944.this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        Radio13944.this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Next moves the local list with AdvanceMode.MANUAL when the service is not on
                // this list.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Reads the mode through getPlayMode, so a saved preference decides what to toggle
            // from. Any mode other than SEQUENTIAL switches to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlayMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Change to shuffle mode
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                // Change to sequential playback
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list or no mode set,
            // it starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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
            }
        }
    }

    /**
     * Reads the service's position and updates the seek bar and time, showing "0:00" when the
     * position is -1. It posts itself again one second later through the view it used while the
     * service plays, and stops once the service is null or no longer playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int seekPosition;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(
                                TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setCurrentTimeText(
                                TimeFormatter.format(seekPosition));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }

            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string reported to analytics for this screen.
        return getString(R.string.Radio13944_activity_title);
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
        // Candidate parent activity class names, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the "material" parent can be reached from this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The item id is the row position and the group id picks the action, as
     * onCreateItemContextMenu sets them. An id of -1, or an unknown group, goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = true;
        int groupId;
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);
        groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Groups 1 to 3 first need permission to write system settings. Without it,
                // requestWriteSettings sends the user to the settings screen, and onActivityResult
                // resumes the request.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        startSetRingtone(1, id);
                    else
                        requestWriteSettings(1, id);
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        startSetRingtone(2, id);
                    else
                        requestWriteSettings(2, id);
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        startSetRingtone(3, id);
                    else
                        requestWriteSettings(3, id);
                }
                break;

            // Shares a plain-text message for the long-pressed row. It falls back to the station
            // name, and toasts when there is no list or no item.
            case 4: // Share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            String message = buildListeningText(item1);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        StationNames.getName(Radio13944.this, themeId));

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Radio13944.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio13944.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);

                }
                break;

            // Stores the row and opens progress dialog 3; onPrepareDialog then starts the matching
            // info fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        pendingTrackItem = item1;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download then play, only for remote items that are not live streams. It builds a
            // PLAY intent for AudioService carrying the row index, player type 3, the playlist id,
            // the manager's prefs name and the title, plus a nested PendingIntent that loads the
            // saved JSON through the manager. Each PendingIntent gets its own code from
            // RequestCodes.next so the two do not stand for the same intent.
            case 11: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;
                        Intent pendingIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        pendingIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", id);
                        pendingIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            pendingIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                        pendingIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio13944_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty())
                            pendingIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        Intent playlistLoadIntent = Radio13944_PlaylistManager.createLoadIntent(this,
                                "Radio13944_playlist.json");
                        pendingIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        playlistLoadIntent,
                                        0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode,
                                pendingIntent,
                                0);
                        if (playPendingIntent != null) {
                            // The bound cache service gets the play PendingIntent directly.
                            // Otherwise the DOWNLOAD intent carries it as AUTOPLAY_INTENT, with
                            // AUTOPLAY true.
                            if (audioCacheService != null)
                                audioCacheService.download(item1.uri, false, true, playPendingIntent);
                            else {
                                Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only, with the same remote and not-live rule; the intent fallback sets
            // AUTOPLAY to false.
            case 12: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.startDownload(item1.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row.
            case 14: // Play
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: { // Pause
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track. Otherwise they would control another screen's audio.
                if (audioService != null && playlist != null
                        && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Radio13944.this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17: { // stop
                if (audioService != null && playlist != null
                        && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Radio13944.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: // Reset progress
                // A row that is not current in the service's list only gets its cached progress
                // reset, and that needs the cache service. The list is redrawn only when something
                // was actually reset.
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    // When this track is the current one of the list loaded in the service, it is
                    // taken back to its start before its saved position is reset to 0.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        progressReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the row's cached file, through the bound service or a DELETE intent to
            // AudioCacheService.
            case 19: // delete
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCache(item1.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers receivers through it and before onDestroy
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio13944_activity_title);

        // Fills the stub with radio_controls. NO_ID keeps the id that the layout gives the
        // inflated view, and the stub is hidden if inflation returns nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null)
                controlsStub.setVisibility(View.GONE);
        }

        // The buttons are cached in their fields and routed to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view must be in the layout; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = StationNames.getDefaultIndex(this);

        // Set when the track info dialog is being shown or its info is still being fetched
        boolean trackInfoPending;
        // Restores the info dialog, fetch and refresh state saved by onSaveInstanceState under the
        // same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is true when the info dialog was showing or an info fetch was still
            // running.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is shown at once, before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // The manager is not loading or expanding. An expandable list is loaded from the saved
        // JSON file, with a maximum age of 86400000 ms (24 hours). A max age of 0 is passed instead
        // while the track info dialog is showing or pending. A list that needs no expansion is
        // built straight from the resource arrays.
        if (!Radio13944_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio13944_track_types,
                    R.array.Radio13944_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long expiresAfter = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(expiresAfter);
            } else {
                // Playlist from resources is complete - build it directly
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The folder and id must match the ones used in expandPlaylist, so that lists
                // built in either place compare alike.
                builder.assetPath = "Radio13944/radio_playlist_7";
                Playlist.PlaylistExpander playlistBuilder = builder
                        .fromResources(this,
                                R.array.Radio13944_track_files,
                                R.array.Radio13944_track_titles,
                                R.array.Radio13944_track_descriptions,
                                R.array.Radio13944_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlayMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                // A list built from resources is complete, so it is bound right away with no
                // manager round trip.
                refreshList();
            }
        }
        else {
            // The manager is already loading or expanding, and its result arrives through
            // PlaylistManagerReceiver. On a fresh start, whether the list is expandable is worked
            // out again. After a restore, the saved flags are kept.
            if (savedInstanceState == null) {
                // It's a fresh start. Check for any url entries to expand
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13944_track_types, R.array.Radio13944_track_files);
                // The refresh item is kept only for expandable lists.
                needRefreshAction = playlistExpandable;
            }
            // A load or expansion already in progress shows the spinner; if the menu is not built
            // yet, startRefreshAnimation remembers to start it later.
            if (Radio13944_PlaylistManager.isLoading(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // White means the icons take the toolbar theme's own text colour until a swatch arrives.
        applyThemeColor(Color.WHITE);

    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache service's path for it. CacheSyncTask calls it off the main thread.
     */
    boolean hasSavedFile(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its result cannot reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        // Stops the blink timer before the views go away.
        blinkHelper.stop();
        // The playlist receiver may have outlived onStop while a load was pending, so it is
        // released here.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout as onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * A white text colour means the toolbar theme's primary colour is used for the icons. Any
     * other colour is used directly. The dimmed colour is the toolbar theme's accent colour, and
     * when no theme resolves (or it has none) it stays equal to the icon colour.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == Color.WHITE) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else
            iconColor = textColor;

        // The dimmed colour starts equal to the icon colour and changes only when a toolbar theme
        // resolves.
        dimmedIconColor = iconColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            dimmedIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), iconColor);
        }


        // Tints play, pause and stop and recolours the title and time text; missing views are
        // skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean isNewBadHtml(String uri)
    {
        // A null URI counts as not new, so no stream fetch starts for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId) {
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while info is fetched.
                // Cancelling it cancels the task and removes the dialog, so the next showDialog(3)
                // creates a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // recreate does not treat the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing goes in the menu, the share item is pinned with its icon; otherwise it is
        // removed.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is needed. A spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The super overload with the inflater and false decides the final result.
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;

        final int id = item.getItemId();
        switch (id) {

            // The text uses the service's now-playing title, plus its URI for a remote item.
            // Failing that, it uses the local current row, and then the station name.
            case R.id.share:

                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            StationNames.getName(Radio13944.this, themeId));

                final Intent returnIntent = new Intent(Intent.ACTION_SEND);
                returnIntent.setType("text/plain");
                returnIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(returnIntent);
                break;

            case R.id.refresh:
                // Saves the scroll position before expansion replaces the list.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Radio13944.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                // Only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Sets the mode with no toast, then returns unhandled so super also sees the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items are handled only with a list; with none they fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        saveListState();
        isRetaining = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case 2:
                // Fills the info dialog. Each section shows its heading, divider and text only
                // when its value is non-empty, and a missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View heading, line;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout; it is restored
                                // only when the description section is shown.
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Starts the fetch that the progress dialog waits for. A live stream uses
                // StreamInfoTask unless its URI equals lastBadHtml, in which case empty info is
                // shown at once. Asset items use AssetInfoTask on an opened file descriptor, and
                // other items use RemoteInfoTask.
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrackItem = item;

                            StreamInfoTask.ResultListener listener = new Radio13944$ShowTrackInfoResultListener(Radio13944.this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                            showTrackInfo(item, TrackInfo2.empty());
                    }
                    else {
                        pendingTrackItem = item;

                        TrackInfoCallback listener = new Radio13944$ShowTrackInfoCallback(Radio13944.this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset path: folder "f" and URI "a.mp3" give "f/a.mp3"; a null or
                                // empty folder leaves the URI as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException iox)
                            {
                                // A missing asset clears the task and pending item and posts two
                                // toasts naming the track.
                                iox.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Toast.makeText(Radio13944.this, R.string.missing_media_file_title, Toast.LENGTH_SHORT).show();
                                            Toast.makeText(Radio13944.this, getString(R.string.missing_media_file, item.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    // With no pending item, dialog 3 is removed and an error toast is shown.
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Radio13944.this,
                                    R.string.error_none,
                                    Toast.LENGTH_LONG).show();
                        }

                    });
                }

                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types from startSetRingtone. An empty result array means the
        // request was cancelled, and then nothing is set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, whether or not anything was set.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed on return. EXPANDED status expands again and SAVED
        // reloads the file with a 24-hour max age; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio13944_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long expiresAfter = 86400000L;
                loadPlaylist(expiresAfter);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        Object retained;
        // Flags a configuration change in progress; onPause clears it.
        isRetaining = true;
        retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last value is not written.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, so a change to the preference is seen after returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service with a START action and player type 3 unless it is bound or
        // binding already. The cache service is bound on every start.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE);

        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, so repeated onStart calls do
        // not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Does something only when an audioService reference is already held; otherwise
        // onServiceConnected refreshes the UI once binding completes.
        updatePlaybackUi();
    }

    /**
     * An expandable list is written out before the screen goes away, unless it is still loading
     * or the manager is saving or expanding it already. The cache sync is cancelled, and the
     * service and receivers are released in the reverse order of onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so the write does not overlap its own.
        if (playlistExpandable && playlist != null && !Radio13944_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancels a cache sync still running, so it does not repaint after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }


        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // Release references to UI elements
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and drops any pending start request.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses audio_main as the content layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * The list is handed over through a static slot before the service starts. setCurrentPlaylist
     * must therefore come before startService.
     */
    private void savePlaylist()
    {

        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.action.SAVE",
                null,
                this,
                Radio13944_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Radio13944_playlist.json");
        Radio13944_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long expiresMilliSecs)
    {
        // Asks the manager to load the saved JSON file no older than the given age; it answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.action.LOAD",
                null,
                this,
                Radio13944_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Radio13944_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiresMilliSecs);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Built on the application context, which is also used to start the manager.
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13944.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio13944_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Radio13944/radio_playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The manager receives an empty list built with the same folder, id and modes as in
        // onCreate, and fills it from the resource ids passed below.
        Radio13944_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio13944_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio13944_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio13944_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio13944_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME",
                "Radio13944_playlist.json");
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
        // save it again.
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner runs until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // With no menu item yet, the flag asks onCreateOptionsMenu to start the spinner later.
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, otherwise swaps its list, then restores the saved scroll
     * position. Next, a pending auto-play index is used and cleared; for example, index 2 with the
     * service stopped calls playTrack(2), and the index is reset to -1 whether or not it played.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13944));
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            boolean sameList;
            if (autoPlayTrackIndex >= 0)
            {
                sameList = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different list.
                // A paused session on this same list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a requested index, row 0 plays only when autoPlayFirst is set and the
                // service has a track or is paused on another list.
                if (!autoPlayFirst)
                    return;
                sameList = playlist.matches(audioService.getPlaylist());
                boolean isActive = audioService.hasTrack();
                if (isActive || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Marks the row current, reads its item through the adapter, hands the list to the service
     * with auto-play off and sends play with the index. No adapter, no item or no service means
     * nothing is sent.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Radio13944.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view lets updatePlaybackUi look it up and set a fresh
            // title.
            trackTitleView = null;
            // When not yet bound, it binds with the same intent, and onServiceConnected refreshes
            // the UI.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. If the service already holds this very list, only the playback state is
     * copied. If it holds another playlist (another id), nothing is changed and the method
     * returns early.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (serviceList != newPlaylist) {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // Keeps the service's track. The old index is used when it still points at the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as an item and then by URI. Example: the service's current item is
                    // found at 6 in the new list, so index 6 is used.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            serviceIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // The new list takes the service's playback state whenever the service had a list.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service gets the new list even when it held none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The mode saved under "PLAYLIST_MODE" comes first; without one, the local list's, the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            // With no saved mode, the local list's mode comes first, then the service's, then
            // SEQUENTIAL.
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the local list and to the service's list, then commits it under
     * "PLAYLIST_MODE" so getPlayMode reads it back. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist serviceList;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;
        if (serviceList != null)
            serviceList.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the mode to the service and the local list and commits it under "REPEAT_MODE"; a
     * toast shows only with a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void restoreListScroll() {
        // Reads "listIndex" from this activity's private preferences, with 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. The list's playback state
            // and current index are saved with it.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1)
                firstVisibleItemIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // The named preferences file holds the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that row.
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id is the row position and the group id is the action, read back by
        // onContextItemSelected. Only groups 1, 2, 3, 4 and 6 are added, and an invalid position
        // adds none. The ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds a list matching this one, whether it is playing, paused
        // or stopped.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void showToast(final String message) {
        if (message == null || message.length() == 0)
            return;

        // The single toast is created on first use and only its text changes after that.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M, writing system settings needs no runtime check, so this is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    private void requestWriteSettings(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // OK opens the system write-settings page for this package under code 50, and
        // onActivityResult picks up the answer. Cancel or dismissal drops the pending pair.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the button constant.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isPhoneCapable() {
        boolean result = true;
        // True unless telephony reports PHONE_TYPE_NONE; with no telephony service it stays true.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs mounted external storage, a list and a valid row. Live streams are refused, and a
     * ringtone needs a phone radio. The item, its folder and the type go to SetRingtoneService,
     * whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int itemId, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId))
                    item = playlist.getItem(itemId);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int resId = -1;
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setCurrentTimeText(final String text)
    {
        // The time view is looked up on first use and cached.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(final String trackTitle) {
        // Recorded even when no view is found, so the text is saved with the instance state and
        // compared in the stop checks.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from the binder's serviceReference. A non-empty service list that
            // matches this one is adopted as this screen's list. An empty or missing service list
            // is replaced with this one. A different non-empty list is left alone.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested row plays only when the service is stopped or paused on another
                // list; the request is dropped either way.
                if (autoPlayTrackIndex >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Binding triggers a fresh cache sync each time.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Switches to the shared cache file first and then merges this screen's file into it;
            // the sync task runs after both.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio13944_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio13944.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceHandle = null;
        }
    };

    /**
     * The sync run in progress, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity, so posted work runs on the main thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Info tasks call this with the fetched info. The task and pending item are cleared at once,
     * and all view work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo2) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);
                    // With no info, only the row title shows, and the stats section is empty and
                    // so hidden.
                    if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The platform line separator puts the song title and each stat on its
                        // own line.
                        String property = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo2.getSongTitle().length() > 0
                                                ? item.title + property + property + trackInfo2.getSongTitle()
                                                : item.title;
                        // Builds the stats block: an online or offline line depending on whether
                        // status is non-zero, then current and unique listeners, peak, max and
                        // bitrate, one per line.
                        trackInfoShoutcast = getString(trackInfo2.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + property
                                + getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners)
                                + property
                                + getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners)
                                + property
                                + getString(R.string.metadata_max_listeners, trackInfo2.maxListeners)
                                + property
                                + getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are blanked, the description comes from the item, and
                    // the scroll starts at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });

        }
    }

}
