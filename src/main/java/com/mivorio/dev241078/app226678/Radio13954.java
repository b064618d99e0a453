/*
 * Runs a radio playlist screen: it lists stations in a RecyclerView, binds in onStart to
 * AudioService for playback and to AudioCacheService for downloads, and in onStop drops both
 * bindings and its audio and ringtone receivers. The playlist is either built at once from
 * resource arrays or loaded and expanded by Radio13954_PlaylistManager, whose broadcasts install
 * it, hand it to the audio service and rebuild the adapter. AudioServiceReceiver turns service
 * broadcasts into title, time and button updates, and CacheSyncTask reconciles cache entries with
 * files on disk and with playback. Setting a sound runs context menu, write-settings check,
 * storage permission, then SetRingtoneService, with pendingSoundType and pendingTrackIndex
 * carrying the choice between steps.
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

import com.mivorio.dev241078.app226678.Playlist.RepeatMode;
import com.mivorio.dev241078.app226678.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the play, pause and stop buttons wired in onCreate,
 * and refreshList passes it to PlaylistAdapter, which then reports row clicks to onItemClick and
 * builds row menus through onCreateItemContextMenu.
 */
public class Radio13954 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reconciles cache entries for every row of the owner's playlist in the background and returns
     * true when any entry was touched, so onPostExecute redraws the list just once. The owner
     * field must be set before execute, as cacheConnection does; the task reads the owner's
     * playlist and services directly rather than taking parameters.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio13954 owner;

        @Override
        protected Boolean doInBackground(Object[] params) {
            // Accumulates with |= across all rows, so a single change anywhere makes the final
            // result true even if later rows change nothing.
            boolean listChanged = false;
            Playlist playlist = owner.playlist;
            if ((playlist != null) && (owner.cacheService != null)) {
                // With caching turned off, every completed or downloaded entry is handled as if
                // its file were missing: the file check is skipped and the entry is reset.
                boolean shouldDeleteCompletedItems = !CachePrefs.isCacheEnabled();
                // Only read in the bound-service branch below; without a bound audio service,
                // queued entries are not started by this task.
                boolean shouldQueueDownloads = CachePrefs.isAutoDownloadEnabled();

                // If audio service is bound, also sync the playback state of the current item
                if (owner.audioService != null) {
                    Playlist currentPlaylist = owner.audioService.getPlaylist();
                    // When the service holds a different playlist, no row here is treated as
                    // current: currentItem becomes AudioItem.empty(), and the mirroring step at
                    // the end of the loop is skipped through playlistChanged.
                    boolean playlistChanged = !owner.playlist.isSamePlaylist(currentPlaylist);
                    AudioItem currentItem;
                    if (playlistChanged) {
                        currentItem = AudioItem.empty();
                    } else {
                        currentItem = owner.audioService.getCurrentItem();
                    }

                    // The size is read once and the loop checks isCancelled before each row, so
                    // cancel(true) from onStop stops it between rows; changes already written to
                    // the cache service stay in place.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            // Rows without an item are skipped instead of aborting the whole sync.
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // If item is in the cache, also handle some special conditions
                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                            // If a completed item's file is gone, mark it as no longer complete
                            if (cacheItem.complete) {
                                boolean exists = false;
                                if (!shouldDeleteCompletedItems) {
                                    boolean isFile = isCachedFile(owner, cacheItem.fileName);
                                    if (isFile) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    owner.cacheService.setComplete(uri, false);
                                    listChanged |= true;
                                }
                            } else {
                                // Check if downloaded track, if so then mark complete
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = false;
                                    if (!shouldDeleteCompletedItems) {
                                        boolean exists = isCachedFile(owner, cacheItem.fileName);
                                        if (exists) {
                                            keepFile = true;
                                        }
                                    }
                                    if (keepFile) {
                                        owner.cacheService.setComplete(uri, true);
                                    } else {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged |= true;
                                }
                            }

                            // After above code, we have to sync current state with the playback state
                            if (shouldQueueDownloads && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.startDownload(item.uri);
                                }
                            } else if ((cacheItem.state == CacheItem.CacheState.PLAYING) || (cacheItem.state == CacheItem.CacheState.STREAMING)) {
                                // Item was playing or streaming - if playlist or item changed, mark item as "stopped"
                                if (!isCurrentItem || playlistChanged) {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    listChanged |= true;
                                }
                            }
                        }

                        // Mirror the playback state of the current item
                        if (!playlistChanged && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    // State: streaming
                                    owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    listChanged |= true;
                                } else {
                                    // State: playing
                                    owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    listChanged |= true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                // State: paused
                                owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                listChanged |= true;
                            }
                        }
                    }
                } else {
                    // Audio service not bound: only sync the completion state of cached items
                    int count = owner.playlist.size();
                    // Same completion checks as the bound branch, but without starting queued
                    // downloads or touching PLAYING, STREAMING or PAUSED states, since there is no
                    // service to compare against.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (owner.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            if (cacheItem.complete) {
                                boolean exists = false;
                                if (!shouldDeleteCompletedItems) {
                                    boolean isFile = isCachedFile(owner, cacheItem.fileName);
                                    if (isFile) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    owner.cacheService.setComplete(uri, false);
                                    listChanged |= true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepFile = false;
                                if (!shouldDeleteCompletedItems) {
                                    boolean exists = isCachedFile(owner, cacheItem.fileName);
                                    if (exists) {
                                        keepFile = true;
                                    }
                                }
                                if (keepFile) {
                                    owner.cacheService.setComplete(uri, true);
                                } else {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                listChanged |= true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // False when there is no playlist or no cache service, or when nothing needed
            // correcting.
            return listChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
                return;
            }
            if (result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered through LocalBroadcastManager in onStart and unregistered in onStop. Every
     * broadcast is dropped unless the service holds this activity's playlist, so playback of
     * another list never changes this screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or names no PlaybackState
                // constant, so the service must send a constant's exact name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped: the seek bar is looked up again because onStop clears the field.
                    // Position resets to 0:00, the play button returns, the time starts blinking,
                    // and the title is cleared unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing: the title comes from the service, the pause button shows, the
                    // time blinks and the position resets to 0:00 until the first position
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused: only the buttons change and blinking stops; the last position stays
                    // on screen.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                        break;

                    // Playing: updateNowPlayingUi also schedules progressUpdater, which keeps the
                    // time moving between position broadcasts.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayControls(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }

                // Every state change redraws all rows so their per-row state icons follow the
                // service. recyclerView is set in onCreate before any receiver is registered in
                // onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A real text arriving while
                // the service is stopped is blanked instead, unless the title currently reads the
                // no-track string, so a finished track's name does not reappear after stop.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Clear the title while playback is stopped
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Handles replies from Radio13954_PlaylistManager. Unlike the other receivers, onStop keeps it
     * registered while playlist is still null, so a load or expansion that finishes in the
     * background still installs its list; onDestroy removes it at the latest.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist yet or holds one matching the old activity list, so the service is only
                // redirected when it is not busy with some other list.
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always starts with repeat off, while shuffle comes from the
                // saved preference through getPlaybackMode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaybackMode();

                // Get loaded playlist
                Playlist localPlaylist = Radio13954_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: syncServicePlaylist copies the service's current index and
                    // state into the new list first, refreshList then shows it, and savePlaylist
                    // writes it back to the JSON file through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        // 3 is the player type this activity writes at every hand-over of a
                        // playlist to the service.
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // After the new list is shown, a service that is paused on this same list must
                    // not leave the time blinking.
                    if ((audioService != null) && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from resources through
                // the manager, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding; the refresh
                // progress is hidden even if no list was returned.
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaybackMode();
                Playlist localPlaylist = Radio13954_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh progress; other statuses are ignored.
                // valueOf throws on a status name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(statusName);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a playlist. When the service holds no list yet,
        // the new list is handed over unchanged, with its own index and state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist boundPlaylist = audioService.getPlaylist();
            if (boundPlaylist != null) {
                Playlist.prepare();
                // Compares with newPlaylist itself. A bound list with another id is left alone:
                // the method returns without calling setPlaylist.
                if (boundPlaylist != newPlaylist) {
                    if (!boundPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track across the swap. The old list's index is
                    // reused when its item still equals the service's current item; otherwise the
                    // service's item is searched in the new list by item, then by uri. Example:
                    // service plays X, old index 2 no longer holds X, X sits at index 5 in the new
                    // list, so index 5 is set. A result of -1 fails isValidIndex and the new list
                    // keeps its own index.
                    int currentItemIndex = boundPlaylist.getCurrentIndex();
                    if ((currentItemIndex == -1) || !AudioItem.areSame(boundPlaylist.getItem(currentItemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentItemIndex = newPlaylist.indexOf(currentItem);
                            if (currentItemIndex == -1) {
                                currentItemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentItemIndex)) {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }
                // The copied playback state is what saveScrollPosition later stores under
                // playerState.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text for one item. Example: title "A", artist "B", no album, year "1999"
     * gives "A (B, 1999)"; a remote item gets a space and its uri appended. Without a title the
     * uri alone is used. The result always passes through the listening_to format, even when the
     * detail text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String track = "";
                String artist = item.artist;
                boolean gotArtist = (artist != null) && (artist.length() > 0);
                String album = item.album;
                boolean gotAlbum = (album != null) && (album.length() > 0);
                String year = item.year;
                boolean gotYear = (year != null) && (year.length() > 0);

                if (gotArtist || gotAlbum || gotYear) {
                    track = item.title + " (";
                    if (gotArtist) {
                        track += artist;
                        if (gotAlbum) {
                            track += ", " + album;
                        }
                        if (gotYear) {
                            track += ", " + year;
                        }
                    } else if (gotAlbum) {
                        track += album;
                        if (gotYear) {
                            track += ", " + year;
                        }
                    } else if (gotYear) {
                        track += year;
                    }
                    track += ")";
                } else {
                    track = item.title;
                }

                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }

                text = track;
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Static and given the activity so CacheSyncTask can call it through its owner. False without
     * a cache service or with a null or empty file name; otherwise it checks that the file at the
     * cache service's path for that name exists.
     */
    private static boolean isCachedFile(Radio13954 radio, String fileName) {
        return (radio.cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(radio.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Read from PodcastPreferences in onStart; the service hand-overs in this class write the
     * literal player type 3 instead of this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The seek bar, time and title views are looked up lazily; onStop and playTrack clear some of
     * them so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected changes only
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Assigned only in cacheConnection.onServiceConnected; the download and delete menu actions
     * fall back to starting the service with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    /**
     * After onServiceConnected this may be the very object the service holds, so index, shuffle
     * and repeat changes made here are seen by the service as well.
     */
    private Playlist playlist;
    private CacheConnection cacheObserver;
    /**
     * One task per cache connection; onStop cancels it so it stops touching the owner after the
     * screen leaves view.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set from the toolbar swatch when a background color other than -1 arrives, and applied to
     * the music controls layout.
     */
    private int controlsBackgroundColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The pending pair is stored first because the permission dialog, the permission request and
     * onActivityResult finish asynchronously and read it later. The request code passed on is the
     * sound type constant itself (1 to 3), which onRequestPermissionsResult switches on. When the
     * permission is already held, the stored type is mapped to its RingtoneManager type at once
     * and the pending pair is cleared.
     */
    private void applySoundChoice(int type, int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Don't have permission.
            // But should we ask again?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show why we need the permission and (re)try request if positive response is given
                String msg = getString(R.string.file_save_permission_request);
                // The positive button re-requests the storage permission using the stored type as
                // request code; any other button clears the pending choice so a later permission
                // result cannot act on it.
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK - request permission again
                                ActivityCompat.requestPermissions(Radio13954.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel - clear the pending request
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button, for example with back, clears the
                // pending choice just as cancel does.
                DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel - clear the pending request
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(msg, ocl, ocl2);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission granted, so go ahead and set the ringtone

            switch(pendingSoundType) {
                case EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * -1 until onCreate resolves the default station index.
     */
    int defaultTitleRes = -1;


    /**
     * Asks the playlist manager to load Radio13954_playlist.json with the given maximum age; the
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. Callers
     * pass 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.action.LOAD", null, this, Radio13954_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13954_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Created with the activity on its thread's looper, so runnables posted from task callbacks
     * run on the UI thread where dialogs can be changed.
     */
    private final Handler handler = new Handler();

    /**
     * The item whose info is being fetched or is about to be fetched; it survives recreation
     * through the GettingTrackInfo bundle key and is cleared when results arrive or the fetch is
     * cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose info fetch reported an error, kept across recreation;
     * onPrepareDialog skips fetching again for that uri and shows empty info instead.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null value that differs from lastBadHtml. Example: after a failure on
     * uri U, isNewBadHtml(U) is false and isNewBadHtml(V) is true.
     */
    private boolean isNewBadHtml(String html) {
        boolean retVal = (html != null) && !html.equals(lastBadHtml);
        return retVal;
    }

    private static boolean firstRun = true;
    /**
     * Static, so all instances of this activity share one checker for isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Called by the info tasks when results arrive. The in-flight markers are cleared at once; the
     * dialog work is posted to the UI thread, which removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog that onPrepareDialog then populates.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                    String txtDialogTitle;
                    String txtStream;
                    // A missing info or the shared empty value shows only the item's title and no
                    // stream section. With real info, the song title goes under the item title
                    // after a blank line, and the stream text lists status (offline when status is
                    // 0), current and unique listeners, peak, maximum and bitrate on separate
                    // lines.
                    if (info != null && info != TrackInfo2.empty()) {
                        String crlf = System.getProperty("line.separator");
                        txtDialogTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
                        txtStream = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + crlf
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        txtDialogTitle = item.title;
                        txtStream = "";
                    }
                    trackInfoTitle = txtDialogTitle;
                    // Artist, album and year are cleared for every result, so onPrepareDialog
                    // hides those three sections after this method runs.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = txtStream;
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top; only a saved and restored dialog
                    // returns to an earlier scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Loads the content ad into contentAdLayout once the base class decides ads may load; onCreate
     * also requests one into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Set from the default display's rotation in onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        String retVal = getString(R.string.Radio13954_activity_title);

        return retVal;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String retVal = "Radio";

        return retVal;
    }

    /**
     * Ids for managed dialogs: 2 shows collected track info, 3 is the indeterminate progress shown
     * while it is being fetched.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_DOWNLOADING_TRACK_INFO = 3;

    /**
     * True while the info dialog is meant to be visible; onPrepareDialog fills the dialog only
     * when it is set, and it is saved with the instance state so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Managed dialogs are created once and reused, so content is filled in onPrepareDialog rather
     * than here. The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach it; both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setOnCancelListener(onCancel)
                        .create();
                break;

            case DIALOG_DOWNLOADING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Radio13954.this.removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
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

    /**
     * Runs each time a managed dialog is shown. For the info dialog every section (artist, album,
     * year, stream, description) is shown only when its text is non-empty; otherwise its heading,
     * line and text are all set to GONE, so no empty heading remains.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            if ((trackInfoView != null) && showingTrackInfo) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string rather
                    // than an empty line.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // The scroll is posted to the scroll view so it runs after the new text is
                        // laid out; scrolling at once would be clamped to the old content height.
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
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_DOWNLOADING_TRACK_INFO) {
            // Starts the info fetch that fits the item kind. Live streams use StreamInfoTask
            // unless their uri last failed, which shows empty info at once; bundled assets use
            // AssetInfoTask on an opened file descriptor; other items use RemoteInfoTask on their
            // uri. Each task is kept in trackInfoTask so cancel and onDestroy can stop it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only the failing url is recorded; reopening info for the same
                                // stream then shows empty info instead of fetching again.
                                lastBadHtml = url;
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // This callback receives the results of the asset and remote tasks for this
                    // item.
                    TrackInfoCallback listener = new Radio13954$ShowTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "stations" and uri "a.mp3" open "stations/a.mp3"; a
                            // null or empty folder opens the uri as given.
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                                        TrackInfo2 info = TrackInfo2.empty();
                                        showTrackInfo(item, info);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item, for example when the dialog is re-shown after recreation with
                // nothing pending, the progress dialog is removed through the handler so removal
                // happens after showDialog has finished preparing it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * On connect, the service comes out of the binder's serviceReference and the bound flag is
     * set. If the service already holds a non-empty list matching this one, the activity adopts
     * the service's object and points the adapter at it, so both share index and state; if it
     * holds nothing or an empty list, it is given this activity's list. A non-empty list from
     * another source is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            if ((audioService != null) && Radio13954.this.isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.stop();
                    }
                }
            }

            // Hook up playlist shared state
            if ((playlist != null) && (audioService != null)) {
                Playlist ssPlaylist = audioService.getPlaylist();
                if ((ssPlaylist != null) && (ssPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(ssPlaylist)) {
                        playlist = ssPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(ssPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index passed in the launching intent plays only when the service is
                // stopped, or paused on another list, and is cleared either way. Example:
                // AutoPlayTrack 4 with a stopped service calls playTrack(4) once.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    needsTrackSync = false;
                } else if (needsTrackSync) {
                    playTrack(0);
                    needsTrackSync = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes here; the audioService field keeps its reference until
            // onDestroy.
            serviceBound = false;
        }

    };
    /**
     * serviceBound and bindingInProgress together keep onStart from binding the audio service
     * twice; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Points the cache service at the shared audio_cache.dat, merges this activity's
     * Radio13954_cache.dat into it, and only then starts a new CacheSyncTask, so the sync sees the
     * merged entries. The cache connection is made on every onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio13954_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio13954.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheObserver = null;
        }

    };

    private boolean cacheBound;

    /**
     * Both colors are replaced by applyToolbarTheme, which onCreate calls before the screen is
     * shown.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;

    /**
     * Tints the play, pause and stop images and colors the track title and current time with the
     * accent. If the toolbar theme attribute is missing and -1 was passed, accentColor keeps its
     * previous value. toolbarColor takes the theme's accent with accentColor as fallback.
     */
    private void applyToolbarTheme(int accent) {
        // -1 means: take the accent color from the toolbar theme
        if (accent == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }

        toolbarColor = accentColor;

        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 leaves the controls background unchanged; the accent, including -1, is
     * passed on to applyToolbarTheme, which then reads it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accent) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(accent);
    }

    /**
     * Each tick shows or hides the current time and then flips blinkVisible. The flag starts
     * false, so the first tick hides the time and the next shows it again.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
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

    private boolean blinkVisible = false;

    /**
     * The intent carries only the file name; the list itself goes to the manager beforehand
     * through the static setCurrentPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.action.SAVE", null, this, Radio13954_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13954_playlist.json");
        Radio13954_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * -1 means no pending autoplay; set from the launching intent in onCreate and consumed in
     * onServiceConnected or refreshList.
     */
    private int autoPlayIndex = -1;

    /**
     * The playlist index is set before the item lookup, so an index whose adapter row has no item
     * still moves the current index. Without a bound service nothing plays. trackTitleView is
     * cleared because updateNowPlayingUi sets the title only when that field is null, which forces
     * the new track's title onto the screen.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            // If not bound to service, bind now; the UI is synced once connected
            if (!serviceBound) {
                bindingInProgress = true;
                // The play intent is reused for the bind, and onServiceConnected then refreshes
                // the now-playing state.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private String getTimeText(int pos) {
        String retVal = TimeFormatter.format(pos);

        return retVal;
    }

    /**
     * Shows the service position once a second. A position of -1 is shown as 0:00. The runnable
     * posts itself again only while the service reports playing, so pausing or stopping ends the
     * loop; without a seek bar it posts through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null)) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(getTimeText(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Try to use currentTimeView if seekBar isn't available
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(getTimeText(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int messageResId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        String retVal = getString(messageResId);

        return retVal;
    }

    /**
     * Checks run in this order, each failure ending in a long toast: external storage mounted, a
     * playlist present, a valid row, not a live stream, and a phone radio when the type is
     * RINGTONE. The item, playlist folder and type are then sent to SetRingtoneService, which
     * reports back to SetRingtoneReceiver.
     */
    private void setRingtone(final int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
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
     * The view is looked up on first use and cached; nothing is shown if the layout lacks
     * time_current.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the title view is missing, so the text is saved with the instance state
        // and the no-track comparisons in the receiver see what was last set.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayControls(boolean playing) {
        // The pause button shows only when playing and the service holds this list; play and pause
        // are always opposite. Example: playing=true while the service plays another list shows
        // play.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String statusText;

    /**
     * Share is pinned to the action bar when enabled and removed otherwise; refresh is kept only
     * when needRefreshAction is set, and its item is stored for showRefreshProgress. A progress
     * request made before the menu existed is started here through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionsVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean retVal = super.onCreateOptionsMenu(inflater, menu, false);
        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text comes from the service when it has a track: listening_to with its
            // now-playing text, unless that text is empty or the no-track string, plus the uri of
            // a remote item. Otherwise the playlist's current item is used. If still empty, the
            // default station name fills the text.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item1);
                }

                if (text.length() == 0) {
                    String name = StationNames.getName(this, defaultTitleRes);
                    text = getString(R.string.listening_to, name);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can return to it
                // once the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Always shows the no-current-track toast; no scrolling happens here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Writes the mode to the service, to the activity's list and to the audio preferences,
     * committed synchronously; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both the activity's list and the service's list get the mode, which may be the same object
     * after onServiceConnected; the preference is read back by getPlaybackMode on later loads.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            Playlist ssPlaylist = audioService.getPlaylist();
            if (ssPlaylist != null) {
                ssPlaylist.shuffleMode = mode;
            }
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A single Toast is created once and reused, with its text updated on each call; empty
     * messages show nothing.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean retVal = false;

        return retVal;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] retVal = getResources().getStringArray(R.array.activity_000_classes);

        return retVal;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean retVal = true;

        return retVal;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean retVal = false;

        return retVal;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setup order: inflate the control stub, wire the buttons, set up the list, restore saved
     * state, read the autoplay index, then obtain the playlist. When the manager is not already
     * loading, an expandable list is requested from the manager, while a plain one is built from
     * resource arrays at once. During a load, flags are recomputed only on a fresh start and
     * progress is shown if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio13954_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 as the inflated id the inflated root keeps the id from radio_controls.
            stub.setInflatedId(-1);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; the share actions use it as fallback station name.
        if (defaultTitleRes == -1) {
            defaultTitleRes = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            // Track info state is restored so onPrepareDialog can refill the dialog the framework
            // shows again after recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            if (item != null) {
                trackInfoItem = item;
            }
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
            // These three flags are restored because the manager may still be busy and
            // onCreateOptionsMenu needs them to show the refresh progress.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsTrackSync = false;

        boolean loading = Radio13954_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13954_track_types, R.array.Radio13954_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When a track info dialog is showing or pending, the maximum age becomes 0;
                // otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms.
                boolean hasState = showingTrackInfo || (trackInfoItem != null);
                boolean loadIfStale = !hasState;
                long maxAge = loadIfStale ? 24 * 60 * 60 * 1000L : 0;
                loadPlaylistIfStale(maxAge);
            } else {
                // The list is built synchronously from the resource arrays with the class name as
                // id, the same id expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Radio13954/radio_playlist_12";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio13954_track_files,
                        R.array.Radio13954_track_titles,
                        R.array.Radio13954_track_descriptions,
                        R.array.Radio13954_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = RepeatMode.OFF;  // Defaults to off
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A recreated activity keeps its restored flags; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13954_track_types, R.array.Radio13954_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Radio13954_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady delivers real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Seeds the manager's static slot with a list built from the asset path, using the same id,
     * shuffle and repeat defaults as onCreate, then passes the resource ids of files, titles,
     * descriptions and types plus the file name and a save-after-expanding flag. The refresh
     * progress stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio13954_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Radio13954/radio_playlist_12";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = RepeatMode.OFF;  // Defaults to off
        expander.id = getClass().getName();
        Radio13954_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13954_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13954_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13954_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13954_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13954_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Precedence: saved preference, then the activity's list, then the service, then SEQUENTIAL. A
     * saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getPlaybackMode() {
        ShuffleMode retVal = null;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String savedMode = settings.getString(PLAYLIST_MODE_PREFERENCE, null);
            if (savedMode != null) {
                retVal = ShuffleMode.valueOf(savedMode);
            }
        }

        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    /**
     * The audio service is bound only when neither bound nor binding; the cache service is bound
     * on every start. Each receiver is registered only when its field is null, which matters for
     * the playlist receiver that onStop may keep.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Radio13954.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Only expandable lists are refreshed on return: an EXPANDED status expands again, a SAVED
     * status reloads the file if it is older than 86,400,000 ms. Other statuses leave the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio13954_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the playlist is still loading or the manager is busy saving or expanding.
        if (playlistExpandable && playlist != null && !Radio13954_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before unbinding so the task stops between rows instead of working against a
        // released service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        // Cleared so the next lookups find the current views.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Stops any running info fetch so its callback does not post dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        blinkController.stop();
        // The playlist receiver may still be registered here when onStop kept it while a load was
        // pending.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Keys in the shared audio preferences file returned by getAudioPreferences.
     */
    final private static String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    final private static String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    private boolean needsTrackSync;
    private boolean retainingInstance;

    /**
     * These three values serve both as pendingSoundType and as permission request codes, which
     * lets onRequestPermissionsResult recover the sound type from the request code alone.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * The pending pair is stored before the dialog because the system settings screen reports back
     * only through onActivityResult. OK opens the write-settings screen for this package; other
     * buttons or cancelling clear the pending choice.
     */
    private void requestWriteSettings(int type, int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel - clear the pending request
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener ocl2 = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(msg, ocl, ocl2);
    }

    /**
     * The same click listener is used for both buttons and tells them apart by the which argument.
     */
    private void showChoiceDialog(String msg, DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener ocl2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Radio13954.this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, ocl)
                .setNegativeButton(android.R.string.cancel, ocl)
                .setOnCancelListener(ocl2)
                .create().show();
    }

    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * A granted result for request codes 1 to 3 sets the stored row as the matching sound. The
     * pending pair is cleared after every result, including other request codes, so a stale choice
     * cannot be applied later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * If write access was granted on the settings screen and a choice is pending, the flow resumes
     * in applySoundChoice, which still checks the storage permission; a refusal clears the choice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                        applySoundChoice(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is pending, which lets onCreate pick the
        // maximum age 0 and the dialog restart after recreation.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live view only while the dialog shows; otherwise
        // no value is written and restoring falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expands the refresh action view when the menu exists; before that the request is remembered
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag even without a menu, so a later onCreateOptionsMenu does not start
     * progress that is no longer wanted.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The adapter is created on first call and only given the new list afterwards, so row views
     * and listeners stay in place. The saved scroll position is restored each time. With a bound
     * service, any pending autoplay index or track sync is handled here too, in case the service
     * connected before the list existed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio13954);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // A pending autoplay index plays only if the service is preparing, or paused on
            // another playlist. The index is consumed either way, so it never fires twice.
            if (autoPlayIndex >= 0) {
                boolean sync = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !sync)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                needsTrackSync = false;
            } else if (needsTrackSync) {
                boolean sync = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !sync)) {
                    playTrack(0);
                }
                needsTrackSync = false;
            }
        }
    }

    /**
     * Index 0 is used when no position was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
        if (data != null) {
            int listIndex = data.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (none visible) stored as 0. The playlist's
     * playback state name and current index are stored beside it in the activity's own
     * preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
            if (data != null) {
                SharedPreferences.Editor editor = data.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Shared by name across audio screens; holds the repeat and shuffle preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Acts only when the service holds this list. The title is set only while trackTitleView is
     * null, which is the case after playTrack and onStop. A playing service starts progressUpdater
     * after 1000 ms; play and pause buttons follow the service state.
     */
    private void updateNowPlayingUi() {
        AudioService service = audioService;
        if ((service != null) && isCurrentPlaylistPlaying()) {
            if (service.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(service.getNowPlayingText());
                }
                int pos = service.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(getTimeText(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (service.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayControls(service.isPlaying());
        }
    }

    /**
     * True when the service's playlist matches this activity's list per isSamePlaylist; the
     * playback state is not checked.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean retVal = (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return retVal;
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position, which
     * onContextItemSelected reads back. Track info is added only for a real item; ringtone also
     * needs a phone radio. With the flag defaults below, track info and share are the entries
     * added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Defaults: ringtone, notification and alarm entries off, share on; onContextItemSelected
     * checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareOptionsVisible = true;
    private boolean needRefreshAction;
    private boolean playlistExpandable;



    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The service and list are copied into locals so each action works with the same
        // references.
        AudioService service = audioService;
        Playlist playlistRef = playlist;

        // The item id holds the row position set by onCreateItemContextMenu; -1 goes to the base
        // class.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 6: // track information
                    // Only the item is stored; showDialog then runs onPrepareDialog, which starts
                    // the fetch.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            trackInfoItem = playlistItem;
                            showDialog(DIALOG_DOWNLOADING_TRACK_INFO);
                        }
                    }
                    break;

                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first; without it the choice is parked
                        // and the system settings screen is opened, and the storage permission is
                        // handled afterwards in applySoundChoice.
                        if (canWriteSettings()) {
                            applySoundChoice(EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applySoundChoice(EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applySoundChoice(EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettings(EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    break;

                case 4: // share
                    if (shareAllowed) {
                        // Stays null when the list or the row is missing, so only the error toast
                        // appears and no share sheet opens.
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(position);
                            if (item1 != null) {
                                String text = buildNowPlayingText(item1);
                                if (text.length() == 0) {
                                    String name = StationNames.getName(this, defaultTitleRes);
                                    text = getString(R.string.listening_to, name);
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                sendIntent.setType("text/plain");
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 14:
                // Groups 14 and 15 both play the row, the same as a row click.
                case 15: // play track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case 16: // pause
                    if ((service != null) && (playlistRef != null) && playlistRef.isSamePlaylist(service.getPlaylist()) && playlistRef.isCurrentIndex(position)) {
                        service.playerType = 3;
                        service.setAutoPlay(false);
                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // stop
                    if ((service != null) && (playlistRef != null) && playlistRef.isSamePlaylist(service.getPlaylist()) && playlistRef.isCurrentIndex(position)) {
                        service.playerType = 3;
                        service.setAutoPlay(false);
                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }
                    break;

                // When the service plays this row of this list, the track goes back to its start and
                // the progress resets. Otherwise only the stored progress is reset, and only while
                // the cache service is bound.
                case 18: // reset progress
                    if ((service != null) && (playlistRef != null)) {
                        boolean updatePlaylistUi = false;
                        if (playlistRef.isSamePlaylist(service.getPlaylist()) && playlistRef.isCurrentIndex(position)) {
                            service.playerType = 3;
                            service.setAutoPlay(false);
                            service.resetPosition();
                            if (cacheService != null) {
                                cacheService.setProgress(playlistRef.getUri(position), 0);
                            }
                            updatePlaylistUi = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlistRef.getUri(position), 0);
                                updatePlaylistUi = true;
                            }
                        }
                        if (updatePlaylistUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((cacheService != null) && (playlistRef != null)) {
                        AudioItem item1 = playlistRef.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                case 12: // download
                    // Live streams and non-downloadable items are skipped. Without a bound cache
                    // service the download is sent as a start command with autoplay off.
                    if (playlistRef != null) {
                        AudioItem item1 = playlistRef.getItem(position);
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 19: // delete download
                    // Deletes through the bound cache service, or through a DELETE start command
                    // when it is not bound.
                    if ((playlistRef != null)) {
                        AudioItem item1 = playlistRef.getItem(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item1.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item1.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 11: // download and play
                    // Builds a PLAY intent for this row with player type 3, the playlist id, the
                    // manager's preferences name, the title and a PendingIntent that reloads the
                    // playlist file, then wraps it in a PendingIntent the cache service can fire
                    // after the download. Each PendingIntent gets its own RequestCodes.next()
                    // value, so the two service PendingIntents are not merged by the system.
                    if ((playlistRef != null)) {
                        AudioItem item1 = playlistRef.getItem(position);
                        if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist ssPlaylist = playlist;
                            String itemTitle = item1.title;
                            Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            if (ssPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", ssPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio13954_PlaylistManager.getPreferencesName());

                            if ((itemTitle != null) && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", itemTitle);
                            }
                            Intent intent = Radio13954_PlaylistManager.createLoadIntent(this, "Radio13954_playlist.json");
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    @Override
    public void onPause() {
        // Saves the scroll position whenever the screen loses focus, so refreshList can restore it
        // later.
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Play hands this list to the service and plays its current index, or 0 without a list.
        // Previous and next go through the service when it holds this list; otherwise only the
        // local index moves and the rows are redrawn.
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", pos);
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
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode of
            // getPlaybackMode, and shows the matching toast.
            ShuffleMode mode = getPlaybackMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a list with repeat
            // ALL_TRACKS becomes OFF and shows repeat_is_off. A missing list or mode counts as
            // OFF.
            RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * A device without a TelephonyManager counts as having telephony; otherwise any phone type
     * other than PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean retVal = (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return retVal;
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED, which excludes read-only
     * mounts.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (M) write access is assumed; from M on it depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                retVal = false;
            }
        }

        return retVal;
    }
}
