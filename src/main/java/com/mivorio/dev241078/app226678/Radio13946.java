/*
 * Runs a radio screen that lists stations or tracks, drives playback through a bound AudioService
 * and keeps download records in a bound AudioCacheService in step with that list. The playlist is
 * either built at once from resource arrays in onCreate or requested from the
 * Radio13946_PlaylistManager service, which hands it back through its static loaded-playlist slot
 * and a local broadcast caught by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers and onStop undoes this, so service calls first check for a null service.
 * Playback state, position and title reach the screen through AudioServiceReceiver broadcasts and
 * the progressUpdater runnable, and only while the service holds this screen's playlist. A track
 * info dialog, sharing and a permission-gated ringtone flow hang off the per-track context menu.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for the transport buttons and indicators, and as both listeners of
 * the PlaylistAdapter, which receives this activity three times in refreshTrackList. Row taps
 * arrive in onItemClick and long-press menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio13946 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Passed as the file name extra on save, load and expand requests and to createLoadIntent, so
     * all of them refer to the same stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Radio13946_playlist.json";
    /**
     * Kept in the shared file from getPlayerPreferences. The shuffle key is read back by
     * getPlaylistMode, and the repeat key is written by setRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Kept in the activity-private preferences from getPreferences, apart from the two player keys
     * above; saveListPosition writes it and restoreListPosition reads it.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Used as the expander's assetPath both when expanding through the manager and when building
     * the list directly in onCreate.
     */
    private static final String PLAYLIST_KEY = "Radio13946/radio_playlist_9";

    /**
     * Bundle keys for onSaveInstanceState and onCreate; the pending-item key holds a Parcelable
     * AudioItem rather than a flag.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog: the first is the filled-in
     * info dialog, the second the progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_INFO = 3;

    private static boolean firstRun = true;

    /**
     * Set only from a swatch other than -1 and used as the background of the music controls.
     */
    private int toolbarSwatchColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * -1 means not looked up yet; onCreate fills it from StationNames, and it picks the station
     * name used when a share message would otherwise be empty.
     */
    int defaultTitleIndex = -1;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState, reapplied by a posted
     * scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * These six strings hold what the info dialog shows; showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and they travel through the saved state so a recreated dialog
     * shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GET_INFO is shown and cleared on
     * success, on an asset open error, on cancel and in onDestroy; being non-null in saved state
     * counts as showing info in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info fetch reported an error. A live stream whose uri equals it
     * skips the fetch and shows empty info at once. Volatile makes a write from another thread
     * visible to readers on the main thread.
     */
    volatile String lastErrorHtml;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * The refresh item is held only while refreshNeeded keeps it in the menu.
     * refreshProgressRunning records a spinner asked for before the menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressRunning;
    private boolean refreshNeeded;
    /**
     * True when the resource arrays need expanding through the manager; it decides whether onStop
     * saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills views only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. Comparing it with the no_track string tells whether a real
     * title is showing, and it is saved so onCreate can put the title back.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Drops every broadcast unless the service is playing this screen's playlist, then maps state,
     * position, now-playing text and error broadcasts onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Also false while the service is unbound or no playlist exists yet, so broadcasts
            // arriving before binding change nothing.
            if (!isCurrentPlaylistPlaying()) {
                //  The state change is for a different playlist
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // valueOf expects the exact name of a PlaybackState constant in the state extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is starting: title taken from the service, pause button shown,
                    // time blinking and progress reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Only the buttons and the blinking change; the last time text stays on
                    // screen.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.stop();
                        }
                        break;

                    case Playing: {
                        // updatePlaybackUi reads the current position and schedules
                        // progressUpdater, which keeps the time moving once a second.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no_track text, so that text survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new playing
                // state; trackList is set in onCreate before receivers are registered.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the extra; the time text is updated either way, the seek
                // bar only when it exists.
                if (seekBar != null) {
                    int timePos = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timePos);
                    String timeStr = TimeFormatter.format(timePos);
                    setTimeText(timeStr);
                } else {
                    int timePos = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    String timeStr = TimeFormatter.format(timePos);
                    setTimeText(timeStr);
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // swapped for an empty one when the service is stopped and a real title is shown;
                // for example, with the service Stopped and statusText "Song", the title becomes
                // "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    //  Clear the text when the service is stopped and a title is still shown
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
                //  Nothing to do
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Receives the results of the load, expand and save requests sent to
     * Radio13946_PlaylistManager. The playlist never travels in the intent; it is read from the
     * manager's static slot with getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag becomes true when the service has no playlist or its playlist matches
                // this screen's list from before the replacement; only then is the new list pushed
                // to the service below.
                boolean playlistChanged = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistChanged = true;
                    }
                }
                // Repeat is forced OFF and shuffle taken from getPlaylistMode, overriding what the
                // loaded list carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio13946_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylist may leave the service alone; the list is then redrawn and saved
                    // back through the manager.
                    setPlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused session shows a steady time instead of the blinking that may have
                    // been started elsewhere.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, except nothing is saved here, since
                // expandPlaylist asks the manager to save after expanding, and the refresh spinner
                // is stopped even when no list came back.
                boolean playlistChanged = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playlistChanged = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio13946_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);
                    refreshTrackList();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //  Nothing to do
            } else if ("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A null status is ignored; an unknown name makes valueOf throw. Only
                // ERROR_EXPANDING stops the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing, in the background. The activity field must be set before execute, which
     * cacheServiceConnection does. The Boolean result tells onPostExecute whether the rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio13946 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Without a playlist or a bound cache service there is nothing to check, and false
            // leaves the rows alone.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }
            boolean changed = false;
            // With caching off, fileFound stays false for every item, so complete items lose their
            // completion and DOWNLOADED items fall back to NONE.
            boolean cacheEnabled = CachePrefs.isCacheEnabled();
            boolean downloadEnabled = CachePrefs.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                //  If the service is playing this playlist, get its current item.
                boolean isPlaying =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                int size = activity.playlist.size();

                for (int i = 0; i < size; ++i) {
                    // A cancel from onStop ends the loop early with the changes made so far;
                    // onPostExecute then does nothing.
                    if (isCancelled()) {
                        return changed;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrentAudioItem = item.isSameAs(currentItem);

                    // Items without a cache record are skipped by the file checks and download
                    // logic, but can still be marked as the current item further down.
                    if (activity.audioCacheService.hasItem(uri)) {
                        //  The item is in the store.  Check to see if it's downloaded
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A complete item keeps its record; only its completion flag is cleared
                        // when the file is gone.
                        if (cacheItem.complete) {
                            //  Item is complete - make sure the file exists
                            boolean fileFound = false;
                            if (cacheEnabled && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filePath =
                                        activity.audioCacheService.getFilePath(cacheItem.fileName);
                                if (new File(filePath).exists()) {
                                    fileFound = true;
                                }
                            }
                            // The record stays but is marked incomplete.
                            if (!fileFound) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            //  Item is not complete and is marked as downloaded.
                            //  Ensure the file exists
                            boolean fileFound = false;
                            if (cacheEnabled && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filePath =
                                        activity.audioCacheService.getFilePath(cacheItem.fileName);
                                if (new File(filePath).exists()) {
                                    fileFound = true;
                                }
                            }
                            if (fileFound) {
                                activity.audioCacheService.setComplete(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        //  From here on we use the cache item that was fetched above.
                        CacheItem.CacheState state = cacheItem.state;

                        //  Check to see if we need to start a download
                        if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.startDownload(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            //  The item isn't current for this playlist
                            if (!isPlaying || !isCurrentAudioItem) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    //  Update state if item represents current track
                    if (isPlaying && isCurrentAudioItem) {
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
            } else {
                //  AudioService isn't running.
                int size = activity.playlist.size();
                for (int i = 0; i < size; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;

                    if (activity.audioCacheService.hasItem(uri)) {
                        //  The item is in the store.  If it's downloaded
                        //  check to see if the file exists.
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.complete) {
                            //  Item is complete - make sure the file exists
                            boolean fileFound = false;
                            if (cacheEnabled && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filePath =
                                        activity.audioCacheService.getFilePath(cacheItem.fileName);
                                if (new File(filePath).exists()) {
                                    fileFound = true;
                                }
                            }
                            if (!fileFound) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            //  Item is not complete and is marked as downloaded.
                            //  Ensure the file exists
                            boolean fileFound = false;
                            if (cacheEnabled && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String filePath =
                                        activity.audioCacheService.getFilePath(cacheItem.fileName);
                                if (new File(filePath).exists()) {
                                    fileFound = true;
                                }
                            }
                            if (fileFound) {
                                activity.audioCacheService.setComplete(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean listChanged) {
            // Runs on the main thread; a task cancelled in onStop skips the redraw, and an
            // unchanged list is not redrawn.
            if (!isCancelled()) {
                if (listChanged && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A value of -1 means no swatch color: the theme's primary text color is used if toolbar_theme
     * resolves, and otherwise the previous toolbarColor stays. The tint starts equal to the
     * toolbar color and is replaced by the theme's accent color when the theme resolves. Any of
     * the recolored views missing from the layout is skipped.
     */
    private void applyToolbarColor(final int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarColor = toolbarSwatchColor;
        }

        toolbarTintColor = toolbarColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme),
                    toolbarColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView v = (TextView) findViewById(R.id.track_title);
        if (v != null) {
            v.setTextColor(toolbarColor);
        }
        v = (TextView) findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(toolbarColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int toolbarColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    /**
     * The pending type is 1 for ringtone, 2 for notification sound and 3 for alarm, and it doubles
     * as the storage permission request code; -1 in either field means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Starting colours used until applyToolbarColor replaces them from the theme or a swatch.
     */
    private int toolbarColor = -536870913;
    private int toolbarTintColor = -536870913;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * serviceBinding is set before bindService so onStart does not bind a second time while a
     * connection is pending; onStop clears both flags once bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentReachability =
            new MivorioActivity.ParentChecker();

    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    private CacheConnection adSession;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The index comes from the launching intent's AutoPlayTrack extra. Whichever of
     * onServiceConnected or refreshTrackList first has both a playlist and the service consumes it
     * and resets it to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    /**
     * These flags gate both adding an entry to the track context menu and acting on it in
     * onContextItemSelected; only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio13946_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runs once binding completes: stores the service, refreshes the controls, then reconciles
     * this screen's playlist with the one the service holds and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get may return null, which
            // the checks below allow for.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this screen's list without
                // starting playback.
                if (p == null || p.size() == 0) {
                    //  No playlist on the service.  Set ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    //  Our playlist is the same as the one already on the service.
                    playlist = p; // Use the track list from the service
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // An explicit index plays only when the service is stopped, or paused on another
                // list, and is consumed either way. For example, with index 4 and the service
                // paused on this list, nothing plays and the index is cleared. A pending autoplay
                // without an index plays track 0 regardless of the service state.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected first and this screen's own cache file merged into
            // it, and only then is the sync task started against the combined records.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio13946_cache.dat");
            // A fresh task on each connection, since an AsyncTask runs only once; onStop cancels
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio13946.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            adSession = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; Preparing, Playing and Stopped
     * start it and Paused stops it.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * While the service plays, reads its position and reposts itself one second later on whichever
     * view exists; it stops rescheduling once playback stops. A position of -1 shows 0:00 and puts
     * -1 on the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    String timeStr = TimeFormatter.format(position);
                    setTimeText(timeStr);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only for a non-null value that differs from lastErrorHtml; null gives false.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Builds the "listening to" text for an item. For example, title "Song" with album "Best" and
     * year "1999" gives "Song (Best, 1999)", an artist alone gives "Song (Artist)", and none of
     * the three gives just "Song". An item without a title falls back to its uri. A null item, or
     * one with neither title nor uri, fills listening_to with an empty string. When the item
     * isRemote(), the uri is appended after a space.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowListening = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if ((item.uri != null) && item.uri.length() > 0) {
                    nowListening = item.uri;
                    return getString(R.string.listening_to, nowListening);
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowListening = title + " (";
                    if (hasAlbum) {
                        nowListening += album;
                        if (hasArtist) {
                            nowListening += ", " + artist;
                        }
                        if (hasYear) {
                            nowListening += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowListening += artist;
                        if (hasYear) {
                            nowListening += ", " + year;
                        }
                    } else if (hasYear) {
                        nowListening += year;
                    }
                    nowListening += ")";
                } else {
                    nowListening = title;
                }
                if (item.isRemote()) {
                    if (nowListening.length() > 0) {
                        nowListening += " ";
                    }
                    nowListening += item.uri;
                }
                return getString(R.string.listening_to, nowListening);
            }
        }
        return getString(R.string.listening_to, nowListening);
    }

    /**
     * Hands newPlaylist to the service unless the service is busy with some other list. If the
     * service's playlist differs from this screen's current list and its id from newPlaylist's
     * either, nothing changes, so other playback is left alone. The service's playback state is
     * copied into newPlaylist whenever the service has a playlist.
     */
    private void setPlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and a new list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very object, index matching is skipped and
                // only the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    //  Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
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

    /**
     * Reports a phone unless the telephony service reports PHONE_TYPE_NONE; a missing telephony
     * service counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            available = false;
        }
        return available;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Without a stored value the list scrolls to the top.
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (trackLayoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0. The playback state and
            // current track are written alongside, and commit writes synchronously.
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request, then asks the user. OK opens the system screen for this
     * package's write-settings grant with request code 50, and onActivityResult retries the
     * ringtone once the grant is there; cancel or dismiss clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Needs storage write permission. When it is missing, the type (1 to 3) is used as the request
     * code, so onRequestPermissionsResult can map the answer back to a ringtone kind; a rationale
     * dialog comes first when the system asks for one. When already granted, the sound is set at
     * once and the pending values cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio13946.this,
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; a dismissal
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The list travels through the manager's static slot rather than the intent, so it must be
     * stored there before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.action.SAVE",
                null,
                this,
                Radio13946_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Playlist playlistToSave = playlist;
        Radio13946_PlaylistManager.setLoadedPlaylist(playlistToSave);
        startService(intent);
    }

    /**
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; on the second
     * the receiver falls back to expandPlaylist.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.action.LOAD",
                null,
                this,
                Radio13946_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(intent);
    }

    /**
     * A named file rather than getPreferences, which is what keeps the shuffle and repeat keys
     * apart from the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved mode, then this screen's list, then the service's mode, and
     * SEQUENTIAL when none exist. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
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
     * Sets the mode on this screen's list and on the service's list, which may be the same object,
     * then persists it. Menu items pass no message, while the shuffle indicator passes the toast
     * text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the service, this screen's list and the stored preference; a null or empty message
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds an empty list with the same id and modes as the one onCreate builds, hands it to the
     * manager through its static slot, and sends the resource array ids to expand. The spinner
     * starts at once and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio13946_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist pl = builder.build();
        Radio13946_PlaylistManager.setLoadedPlaylist(pl);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio13946_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio13946_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio13946_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio13946_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and only handed the new list afterwards. Pending
     * autoplay needs both a playlist and the service; without them it stays pending for
     * onServiceConnected. It plays only when the service is stopped, or paused on a different list,
     * so a paused session of this list is not restarted. autoPlayTrackIndex is consumed either
     * way, autoPlayPending only when it was tried.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
                    .audio_list_row_radio13946));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter has its data, so the saved position applies to the new rows.
        restoreListPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * The index is set on the list before the item is looked up. Nothing is sent unless the
     * adapter returns an item and the service exists. Clearing trackTitleView makes
     * updatePlaybackUi fetch the title again, since it sets the title only when no view is cached.
     * trackList must already exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action,
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // When the binding is gone the service is bound again, and onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the title view is not in the layout, so the text can still
     * be saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this screen's list.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPos = audioService.getPosition();
            if (currentPos != -1) {
                String timeStr = TimeFormatter.format(currentPos);
                setTimeText(timeStr);
            } else {
                setTimeText("0:00");
            }
            // The first progress update is scheduled a second later only when playing and the time
            // view exists; progressUpdater then keeps itself going.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing this screen's list; for example, playing=true
        // while the service plays another list still shows the play button.
        boolean isCurrentPlaylist = (playing && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            return (playlist.isSamePlaylist(audioService.getPlaylist()));
        }
        return false;
    }

    /**
     * One Toast is reused, so a new message replaces the text of the same toast instead of
     * queueing another.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Checks in order: external storage, a playlist, a valid item, not a live stream, and a phone
     * for ringtones only. Each failure shows a long toast and returns; otherwise
     * SetRingtoneService gets the item, the list's folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            //  Notify the user there's nowhere to save the file
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            String message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            //  Ringtones require a phone
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // 50 is the request code used in requestWriteSettingsPermission. The retry happens
            // only when the grant was given and both pending values are still set; super is called
            // for every code.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types from setRingtoneWithPermission. A denied or
        // empty result does nothing, and the pending values are cleared whatever the code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * More bundle keys for onSaveInstanceState and onCreate.
     */
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        int toolbarTitle = R.string.Radio13946_activity_title;
        setToolbarTitle(toolbarTitle);
        // The controls are inflated from a stub; NO_ID as the inflated id lets the inflated root
        // keep the id given in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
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

        boolean isShowingTrackInfo = false;
        // The layout must contain this view: later code reads trackList without null checks.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (defaultTitleIndex == -1) {
            defaultTitleIndex = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            // A pending info fetch counts as showing info too, which makes the load below ignore
            // any stored list age.
            isShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = isShowingTrackInfo;
            lastErrorHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            isShowingTrackInfo |= (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressRunning = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested; autoPlayPending always starts false here, so
            // only an explicit index triggers autoplay from launch.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is busy no new request is sent; the running one reports through the
        // receiver, and the spinner is shown when it is expanding.
        if (Radio13946_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13946_track_types, R.array.Radio13946_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio13946_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13946_track_types, R.array.Radio13946_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is passed while track info is shown or pending, so a stored list
                // of any age does not count as fresh.
                loadPlaylist(isShowingTrackInfo ? 0 : 1000 * 60 * 60 * 24); // One day in milliseconds
            } else {
                //  No dynamic portion of list - just initialize it and refresh the screen
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.assetPath = PLAYLIST_KEY;
                builder = builder.fromResources(this, R.array.Radio13946_track_files,
                        R.array.Radio13946_track_titles, R.array.Radio13946_track_descriptions, R.array.Radio13946_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }

        // The volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means theme colours are used until onToolbarSwatchReady brings a swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD7_HTML, lastErrorHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is saved only while the dialog shows and its view exists; otherwise no
        // offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS, refreshProgressRunning);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH, refreshNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the list position is stored before the screen can be stopped or
        // destroyed.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Mirrors onStart: the service is unbound and every receiver unregistered (the playlist one
     * once there is a playlist), so onStart can set them up again. Cached view references are
     * cleared so they are looked up afresh. An expandable list is saved here only while the
     * manager is neither saving nor expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && playlist != null && !Radio13946_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling keeps a running sync from redrawing rows once the screen is stopped.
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
        // Kept registered while the playlist is still loading, so its result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookup finds them afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch, drops the service reference and stops blinking; the
        // playlist receiver kept by onStop while loading is unregistered here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        blinkHandler.stop();
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are revisited: after an expansion the list is expanded again,
        // after a save it is reloaded when no older than the given age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio13946_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding starts only when neither bound nor already binding; the start intent carries the
        // player type extra.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent2 = new Intent("com.mivorio.dev241078.app226678.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent2.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent2, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it only when its connection
        // has arrived.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, which onStop ensures except for
        // the playlist receiver kept while loading.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13946.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Expanding the refresh item's action view serves as the spinner. Before the menu exists the
     * request is only recorded, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressRunning = false;
        } else {
            //  Start once the menu item exists
            refreshProgressRunning = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a recorded request cannot start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressRunning = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each of the five sections is shown only when its text is non-empty, and hidden
                // together with its heading and separator otherwise; a missing title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id
                            .shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id
                            .description_text);
                    // Both other paths break out of the switch here, so the scroll restore below
                    // runs only when a description is present and its text view exists.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                        } else {
                            break;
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
                        break;
                    }

                    ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        final ScrollView scrollView = sv;
                        // Posted so the scroll is applied after the dialog has laid out its
                        // content.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            }

            case DIALOG_GET_INFO: {
                // The fetch starts each time this dialog is prepared, based on
                // pendingTrackInfoItem.
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // For a live stream the uri is fetched by StreamInfoTask; a uri equal to
                    // lastErrorHtml, or a null one, skips the fetch and shows empty info at once.
                    if (item.type.isLiveStream()) {
                        String html = item.uri;
                        if (differsFromLastHtml(html)) {
                            pendingTrackInfoItem = item;
                            StreamResultListener listener = new StreamResultListener(this,
                                    item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{html});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        return;
                    } else {
                        //  Not a stream
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        // A non-asset item is fetched remotely by uri; an asset is opened from the
                        // app's assets and handed to AssetInfoTask.
                        if (!item.isAsset()) {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            String uri = item.uri;
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = uri;
                                // For example, folder "audio" with uri "a.mp3" opens the
                                // asset "audio/a.mp3"; a null or empty folder uses the uri as the
                                // path.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist
                                        .folder)) {
                                    path = playlist.folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Radio13946.AssetErrorRunnable(this,
                                            item));
                                }
                            }
                        }
                    }
                } else {
                    //  No pending track info item
                    if (mainHandler != null) {
                        // Posted so the dialog is removed after this prepare call has returned,
                        // followed by an error toast.
                        mainHandler.post(new Radio13946.NoTrackRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }

            case DIALOG_GET_INFO: {
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request creates it
                // anew; this happens only when a task is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        return super.onPrepareOptionsMenu(m);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, m);

        // The share item is always shown as an action; with sharing off it is removed from the
        // menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = m.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            m.removeItem(R.id.share);
        }

        //  Save the refresh item for animation
        if (refreshNeeded) {
            refreshMenuItem = m.findItem(R.id.refresh);
            if (refreshProgressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            m.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, m, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Stores the list position before asking the manager to rebuild the list.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                // The share text comes first from the service's track, adding its uri for a remote
                // item; then from this list's current item; and last from the station name. For
                // example, title "Song" on a remote item gives listening_to filled with "Song", a
                // space, then the uri.
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareMessage += getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage += describeNowPlaying(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    String stationName = StationNames.getName(this, defaultTitleIndex);
                    shareMessage += getString(R.string.listening_to, stationName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so they are also passed to super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // The repeat items do nothing without a playlist and then fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // The play request carries this list's current index, or 0 without a list, and hands the
        // list to the service first.
        if (id == R.id.play) {
            String action = null;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                action = audioService.getPlayAction();
                Intent intent = new Intent(action,
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list the request goes to it; otherwise only the local
            // index moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to an item, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The group id carries the action and the item id carries the track index, which
        // onContextItemSelected reads back; the info entry is added only for an existing item, and
        // the ringtone entry also needs a phone.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string
                    .audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            if (isPhoneCapable()) {
                menu.add(1, trackIndex, 0, R.string
                        .audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string
                    .audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread, where the
     * progress dialog is removed and the info dialog filled and shown. With empty info only the
     * title is set; otherwise status, listeners, peak, maximum and bitrate become one text, one
     * per line.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_INFO);
                    String shoutcastText;
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // For example, title "Station" and song title "Hits" become "Station", two
                        // line separators, then "Hits". An empty song title leaves the title alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title +
                                lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcastText = sb.toString();
                    }
                    trackInfoShoutcast = shoutcastText;

                    // Artist, album and year are cleared so their sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; //  So scroll view can restore to 0
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Item ids are track indexes and group ids are actions, as set up in onCreateItemContextMenu.
     * INVALID_POSITION (-1) and unknown groups go to super. Every handled group returns true, even
     * when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            // Groups 1 to 3 go straight to the storage permission step when system settings can be
            // written, and ask for the write-settings grant first otherwise.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                // The shared text comes from describeNowPlaying for the chosen item; a missing
                // item or playlist gives an error toast instead.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String shareMessage = describeNowPlaying(item2);
                            if (shareMessage.length() == 0) {
                                String stationName = StationNames.getName(this, defaultTitleIndex);
                                shareMessage += getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Records the item and shows the progress dialog, whose preparation starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_GET_INFO);
                    }
                }
                break;

            case 11:
                //  Download the track and play it when done
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // Each pending intent gets its own request code so the two do not replace
                        // each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title when there is one and a pending
                        // intent that loads the saved playlist.
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio13946_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio13946_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        // The download goes through the bound cache service when present, or
                        // otherwise as a DOWNLOAD intent carrying the same uri and pending intent.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                        item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                //  Download the track
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent, with
                        // autoplay off.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                    item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(item2.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Groups 16 and 17 act only when the service plays this list and the chosen row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of this list the service position is reset as well as
                    // the stored progress; for any other track only the stored progress, and
                    // nothing at all without a cache service. Rows are redrawn when something
                    // changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                //  Delete the downloaded track
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        // Without a bound cache service the delete is requested by intent.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI",
                                    item2.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(item2.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Holds the activity weakly, so a posted runnable does not keep a destroyed screen reachable;
     * it does nothing once the activity is gone.
     */
    private static class NoTrackRunnable implements Runnable {

        private final WeakReference<Radio13946> activityRef;

        NoTrackRunnable(Radio13946 activity) {
            activityRef = new WeakReference<Radio13946>(activity);
        }

        @Override
        public final void run() {
            Radio13946 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_GET_INFO);
                Toast.makeText(activity, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used after an asset could not be opened: closes the progress dialog and shows the info
     * dialog with empty info, provided the activity is still alive.
     */
    private static class AssetErrorRunnable implements Runnable {

        private final WeakReference<Radio13946> activityRef;
        AudioItem item;

        AssetErrorRunnable(Radio13946 activity, AudioItem item) {
            activityRef = new WeakReference<Radio13946>(activity);
            this.item = item;
        }

        @Override
        public final void run() {
            Radio13946 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_GET_INFO);
                activity.showTrackInfo(item, TrackInfo2.empty());
            }
        }
    }

    /**
     * Forwards a fetched result only while the activity is still alive.
     */
    private static class TrackInfoListener implements TrackInfoCallback {

        TrackInfoListener(Radio13946 activity, AudioItem item) {
            activityRef = new WeakReference<Radio13946>(activity);
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            Radio13946 activity = activityRef.get();
            if (activity != null) {
                new Radio13946$ShowTrackInfoCallback(activity, item).onTrackInfo(info);
            }
        }

        private final WeakReference<Radio13946> activityRef;
        private AudioItem item;
    }

    private static class StreamResultListener implements StreamInfoTask.ResultListener {

        StreamResultListener(Radio13946 activity, AudioItem item) {
            activityRef = new WeakReference<Radio13946>(activity);
            this.item = item;
        }

        /**
         * A null result is shown as empty info, which also closes the progress dialog.
         */
        @Override
        public void onResult(TrackInfo2 info) {
            Radio13946 activity = activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(item, info != null ? info : TrackInfo2.empty());
            }
        }

        @Override
        public void onError(String url, int errorCode) {
            Radio13946 activity = activityRef.get();
            if (activity != null) {
                activity.lastErrorHtml = url;
            }
        }

        private final WeakReference<Radio13946> activityRef;
        private AudioItem item;
    }
}
