/*
 * An Android activity that shows a radio station's track list in a RecyclerView, drives a bound
 * AudioService through started-service intents, and tracks its state through local broadcasts. The
 * list is either built directly from resource arrays or loaded and expanded by a playlist manager
 * service, which hands the result back through a static holder and a broadcast to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers the receivers,
 * and onStop unbinds and unregisters them, so `audioService` and `cacheService` may be null
 * between those calls. Long-pressing a track offers a track-info lookup run by background tasks
 * and shown in a dialog, a ringtone, notification or alarm setting guarded by a permission chain,
 * and sharing. Dialog state, the pending lookup and the status text survive recreation through the
 * saved instance state.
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
 * Handles clicks on the player controls itself and receives row clicks and row context-menu
 * requests from the list adapter. Most work is delegated to the audio, cache, playlist-manager and
 * ringtone services through intents, and the answers come back as local broadcasts.
 */
public class Shoutcastradio_1599840598_7c76227ba2 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares the one checker; isParentReachable queries
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last swatch colour passed to onToolbarSwatchReady other than -1; it becomes the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and the audio receiver compares it with the no_track
     * string before it clears the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set back to null in onDestroy. Nearly every
     * method checks it for null, because it can be absent before binding, after destroy, or when
     * the binder's reference returns null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between a cache-service connection and either its disconnection or the unbind in
     * onStop; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Cache service instance from the binder. The context-menu download and delete actions fall
     * back to starting the service with an intent while this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created on every cache-service connection, and onStop cancels it so it does
     * not run on after the activity leaves the screen.
     */
    private CacheSyncTask syncTask;
    /**
     * Root view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is reset to 0 whenever new info is
     * shown, saved on state save, and reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings below are what the dialog shows. onPrepareDialog hides each section
     * whose string is null or empty, and all of them are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. A non-null value is saved as "GettingTrackInfo", so
     * after recreation onCreate treats the activity as restoring a dialog. It is cleared as soon
     * as the lookup delivers a result.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and set to null when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned null or the empty info. A later request
     * for the same URI skips the network lookup and shows empty info at once. The field is written
     * from the result listener, hence volatile, and persisted as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that the playlist manager has to load or
     * expand. It decides whether onStop saves the list and whether onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the list and the service are both present and the service is
     * idle or on another list. It is cleared after that check so it fires at most once.
     */
    private boolean loadFirstTrack;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as the progress indicator. It is null
     * before the menu exists or when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that arrived while refreshItem was null, so
     * onCreateOptionsMenu can start the progress once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable lists and
     * carried through the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen. It is cleared by the dialog's OK
     * and cancel handlers and saved, so recreation can reopen the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. It can be replaced by the service's own instance on connect or
     * by a freshly loaded list from the manager, so code must not cache it across those events.
     */
    private Playlist playlist;
    private CacheConnection cacheState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Filled in onCreate from StationNames.getDefaultIndex while it is still -1, and later passed
     * to StationNames.getName to build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Remembers which sound type is being set while the permission dialogs and system callbacks
     * run: 1 ringtone, 2 notification, 3 alarm, and -1 when nothing is pending.
     * permissionItemIndex holds the list position for the same request.
     */
    private int permissionType = -1;
    private int permissionItemIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so showing a new message replaces the text of the existing toast
     * instead of stacking toasts.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or unbind. bindPending
     * stops onStart and playTrack from issuing a second bindService while the first is still in
     * flight, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These switches gate both the context-menu entries and their handlers. Nothing in this class
     * changes them after initialisation, so only sharing starts out available.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareItemEnabled = true;
    private boolean shareActionVisible = true;
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed on the main thread, so runnables posted here from
     * lookup callbacks run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when there is none. It is consumed
     * once, either in updatePlaylistView or in onServiceConnected, whichever finds both the list
     * and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the audio service binding and reconciles the activity's list with the one the
     * service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be this app's ServiceBinder. serviceReference.get() may yield null,
            // which the null checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            hasTimeDisplay();
            // Refreshes the title, the elapsed time and the play/pause buttons from the service
            // state as soon as the service is available.
            updatePlaybackUi();
            // A service that is paused on this same list should not leave the time display
            // blinking.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            // Three outcomes. If the service holds a non-empty list that is the same as this one,
            // the activity adopts the service's instance so both share one current index and
            // state. If the service holds no list or an empty one, it is given this activity's
            // list. If it holds a different non-empty list, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same player type value 3 that the play intents send in the
                        // PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // Auto-play starts the requested track only if the service is stopped, or paused
                // on a different list; a paused session on this list is left alone. The request is
                // consumed either way, and the return skips the first-track rule below.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    loadFirstTrack = false;
                    return;
                }
                // Reached only when no auto-play index was pending; the first track is started
                // once and the flag cleared.
                if (loadFirstTrack) {
                    playTrack(0);
                    loadFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service binding and starts a CacheSyncTask against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Both file calls are made before the sync task starts, so the task reads the cache
            // only after these calls have run.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1599840598_7c76227ba2_cache.dat");
            syncTask = new CacheSyncTask();
            // The task reads the activity through this field in doInBackground, so it must be set
            // before execute.
            syncTask.activity = Shoutcastradio_1599840598_7c76227ba2.this;
            syncTask.execute();
            isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheState = null;
            isAudioCacheEnabled();
        }
    };
    // Toggles the current time text to make it blink.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily and may still be missing, in which case the tick
            // does nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so the first tick with the flag false
                // hides the time, the next one shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Keeps the elapsed time, and the seek bar when present, in step with the service. It reposts
     * itself every 1000 ms while the service reports playing, and the loop ends on the first tick
     * that finds playback not running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 from the service is shown as "0:00" instead of a formatted
                    // time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the view keeps the next tick on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Same update without a seek bar: only the time text changes, and the repost goes
                // through the time view.
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. The title gets a bracketed suffix made from whichever of
     * artist, album and year are non-empty. For example, title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; an album alone gives "Song (Alb)". Remote items append a
     * space and the URI. Without a title the URI alone is used, and with neither the inner text is
     * empty. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // The branches below join the present parts with ", " inside one pair of
                    // brackets; artist comes first, then album, then year.
                    String title2 = title + " (";
                    if (hasArtist) {
                        title2 = title2 + artist;
                        if (hasAlbum) {
                            title2 = title2 + ", " + album;
                        }
                        if (hasYear) {
                            title2 = title2 + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            title2 = title2 + year;
                        }
                    } else {
                        title2 = title2 + album;
                        if (hasYear) {
                            title2 = title2 + ", " + year;
                        }
                    }
                    title = title2 + ")";
                }
                // Only remote items carry their URI in the text; for local items the formatted
                // title alone is used.
                nowPlaying = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // No title: the URI stands in for it when it is non-empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of the sound-setting chain, after write-settings access. It stores the pending
     * type and index first, because the dialog and the system callback need them. A granted
     * permission goes straight to startSetRingtone and clears the pending state; otherwise a
     * rationale dialog or the system request follows, with the type used as request code.
     */
    private void requestStoragePermission(int permissionType, int itemIndex) {
        this.permissionType = permissionType;
        this.permissionItemIndex = itemIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when access is already held, which
        // skips to the switch below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform asks for a rationale, the request is made only after the user
            // accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive (OK) button and -2 for the negative
                        // (Cancel) button. Anything other than OK clears the pending request.
                        switch (which) {
                            case -2:
                                Shoutcastradio_1599840598_7c76227ba2.this.permissionType = -1;
                                permissionItemIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840598_7c76227ba2.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Shoutcastradio_1599840598_7c76227ba2.this.permissionType);
                                return;
                            default:
                                Shoutcastradio_1599840598_7c76227ba2.this.permissionType = -1;
                                permissionItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1599840598_7c76227ba2.this.permissionType = -1;
                        permissionItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system dialog is shown directly, and the pending type and
            // index stay set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        // Permission types map onto ringtone types 1→1, 2→2 and 3→4. For example, an alarm request
        // stored as type 3 calls startSetRingtone(index, 4), which getRingtoneTypeName names
        // alarm_sound.
        switch (permissionType) {
            case 1:
                startSetRingtone(itemIndex, 1);
                break;
            case 2:
                startSetRingtone(itemIndex, 2);
                break;
            case 3:
                startSetRingtone(itemIndex, 4);
                break;
            default:
                break;
        }
        // Cleared only after the work has started, so nothing else sees a half-finished request.
        this.permissionType = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840598_7c76227ba2_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from a lookup result listener. It clears the task and pending item at once, so a
     * state save from now on no longer records a lookup in progress, and it defers all dialog work
     * to the UI thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // The handler is final and set at construction, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog rather than dismissing it, so the next
                    // showDialog(3) builds a fresh one; then it fills the info fields and opens
                    // the info dialog scrolled to the top.
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which are
     * separate objects when the service holds another list. It then persists the mode name under
     * PLAYLIST_MODE and toasts the message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // Without a bound service the service list is treated as absent and only the local list is
        // changed.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit writes synchronously, so getShuffleMode reads the new value immediately
        // afterwards.
        SharedPreferences prefs = getAppPrefs();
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

    /**
     * Same pattern as setShuffleMode for the repeat mode: the service gets it through its setter,
     * the local list through its field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPrefs();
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

    /**
     * Fills the track-info fields for a live stream from the station's status info. Artist, album
     * and year are blanked so their dialog sections hide, and the description always comes from
     * the item.
     */
    private void setShoutcastTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // Info that is the same object as TrackInfo2.empty() is treated like null, so only the
        // title and description are shown.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title follows the item title after a blank line and is added only when
            // non-empty.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // Five lines joined with the platform line separator: online or offline status,
            // current and unique listeners, peak, maximum, and bitrate. A non-zero status counts
            // as online.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            // Without usable info the shoutcast section gets an empty string, which hides it in
            // onPrepareDialog.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog any other way reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback runs and the service is on this activity's
     * list; otherwise the play button is shown. The button views are looked up lazily and cached
     * in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // The view may be missing from the layout, so both the lookup and the visibility change
        // tolerate null.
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isPodcastPlayer() {
        return false;
    }

    /**
     * Returns false for a null or empty name or while no cache service is bound; otherwise it
     * resolves the name through the cache service and checks that the file exists on disk.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A null URI returns false, so a live stream without a URI is never looked up and gets empty
     * info straight away.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of the sound-setting chain on platforms that need write-settings access. It
     * stores the pending type and index, and OK opens the system screen for this package with
     * request code 50. onActivityResult then continues with requestStoragePermission or clears the
     * request.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        this.permissionType = permissionType;
        this.permissionItemIndex = itemIndex;
        // Same button handling as the storage rationale dialog: only OK (-1) proceeds, and Cancel,
        // other buttons and dismissal all clear the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Shoutcastradio_1599840598_7c76227ba2.this.permissionType = -1;
                        permissionItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        Shoutcastradio_1599840598_7c76227ba2.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Shoutcastradio_1599840598_7c76227ba2.this.permissionType = -1;
                        permissionItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1599840598_7c76227ba2.this.permissionType = -1;
                permissionItemIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The new list reaches the service only in two cases: the service already holds
                // the new list itself, or the service's list is the same as the new list.
                // In the second case the service's current track is carried into the new list
                // first. Otherwise the method returns and the service keeps its list.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Chooses the index to carry over. The service's index is kept if it is set
                    // and its item is the service's current item. Otherwise the current item is
                    // searched for in the new list, first as an item and then by URI. If nothing
                    // matches, the index is -1, isValidIndex rejects it, and the new list keeps
                    // its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the list that the service is about to
                // receive, so saveScrollPosition later stores the service's real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list at all; in that case the new list is
            // handed over without index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty and null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The Toast is created once with empty text and then reused; only its text changes on
            // later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * Sets activeColor, from the argument or from the toolbar theme when the argument is -1, and
     * derives secondaryColor from it. Only activeColor is applied to the controls below.
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's primary text colour. If the theme attribute is missing,
        // activeColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // secondaryColor starts equal to activeColor and is replaced by the theme's accent colour
        // when the toolbar theme attribute exists.
        secondaryColor = activeColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN so the icon shapes take the
        // colour, and the title and time text use the same colour.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a list present, an item at the index,
     * the item not a live stream, and for type 1 only, a phone-capable device. Each failure shows
     * a long toast and stops. On success SetRingtoneService receives the item, the list folder and
     * the type.
     */
    private void startSetRingtone(int index, int type) {
        // getRingtoneTypeName is called only for the failure messages, so an invalid type reaching
        // those paths would throw there.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound; the message names the sound type, for
                    // example "alarm sound" for type 4.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone (type 1) needs telephony; notification and alarm sounds
                    // skip this check.
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service's result comes back as RINGTONE_SET or ERROR broadcasts, which
                    // SetRingtoneReceiver is registered for in onStart.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily; onStop does not clear this field, so the cached view is reused
     * after a restart.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Starts the track at the given position. The list index is set first, so both the list and
     * the service agree on the current track before the play intent arrives. Playback goes ahead
     * only if the adapter has an item at that position and the service reference is present.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is set in onCreate, so this runs only after the activity has been created.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The intent uses the action and class the service reports for itself and carries the
            // track index in TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
            startService(intent);
            // updatePlaybackUi sets the title only while this field is null, so clearing it forces
            // the new now-playing text to be shown.
            trackTitleView = null;
            // If the service reference exists but is not bound, the same intent is used to bind,
            // and onServiceConnected refreshes the UI instead of the call below.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so the text still survives a
     * state save.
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

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getInitialRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException; the permission type 3 arrives here already translated to 4.
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Evaluates to "radio_event": "Radio" lowercased with "_event" appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full re-expansion by the playlist manager. The template list is handed over through
     * the manager's static holder before the EXPAND intent is started, so the service finds it
     * when it runs. The intent names the resource arrays, the save file and saving afterwards, and
     * refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.class);
        // The template keeps the current shuffle mode but always starts with repeat off; the class
        // name as id lets isSamePlaylist recognise lists built by this activity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Shoutcastradio_1599840598_7c76227ba2/radio_playlist_45";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Must happen before startService, because the manager reads the holder rather than the
        // intent for the list itself.
        Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.setCurrentPlaylist(expander.build());
        // Track data is passed as resource array ids for files, titles, descriptions and types.
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840598_7c76227ba2_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840598_7c76227ba2_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840598_7c76227ba2_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840598_7c76227ba2_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840598_7c76227ba2_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown immediately when the menu exists, otherwise deferred through
        // startProgressWhenReady.
        startRefreshProgress();
    }

    /**
     * Shows the current list in the RecyclerView and restores the saved scroll position. When the
     * service is present, it then applies a pending auto-play index or the first-track rule.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and reused afterwards, only swapping its list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840598_7c76227ba2));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Uses the position saved by saveScrollPosition, so a refresh or a reload returns the user
        // to the same rows.
        restoreScrollPosition();
        // On the first build in onCreate the service is not bound yet, so this block is skipped
        // and onServiceConnected handles auto-play instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||. A track plays when the service is stopped, or when
                // it is paused on a different playlist; a paused service on this same playlist is
                // left paused.
                if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending index or the first-track flag there is nothing to start; the
                // flag is cleared below only when this block has run.
                if (!loadFirstTrack) {
                    return;
                }
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameTrack) {
                    playTrack(0);
                }
            }
            loadFirstTrack = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. The file name is a fixed string rather than this class's name, so
     * the shuffle and repeat values are shared with any code that opens the same name.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", 0);
    }

    /**
     * The saved PLAYLIST_MODE wins. Without it the mode comes from the local list, then from the
     * service, and finally defaults to SEQUENTIAL. For example, with nothing saved, no list yet
     * and a bound service, the service's shuffle mode is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAppPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws if the stored name is not a ShuffleMode constant.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to row 0, and scrolls the
     * list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Without a layout manager the stored position is read but not applied.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the list's playback state and current track. It runs in onPause and before a refresh, so the
     * later restoreScrollPosition returns to the same row.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playback state stored here is the one syncServicePlaylist copied from
                    // the service, when it has run.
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
     * Runs only when both the blinker and the time view exist. The view is made visible as
     * blinking starts, so a stopped blink never leaves the time hidden from an earlier cycle.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is present and holds a list isSamePlaylist considers equal to the
     * activity's. Most UI updates and all service broadcasts are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Resets both the seek bar and the time text to zero; the seek bar is looked up lazily.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A phone type of 0 is PHONE_TYPE_NONE. When the telephony manager is unavailable the device
     * is treated as phone-capable.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * "mounted" is the Environment.MEDIA_MOUNTED state string.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item available its action view is expanded now and nothing is deferred.
     * Without it the request is remembered, and onCreateOptionsMenu expands the item once the menu
     * is built.
     */
    private void startRefreshProgress() {
        boolean startLater;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the progress view when it exists and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Does nothing unless the service is on this activity's list. With a track loaded it sets the
     * title once (only while the title view field is null), shows the elapsed time and starts the
     * once-per-second updater while playing; it then sets the play/pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title view field is cleared in onStop and playTrack, so this refreshes the
                // title only after those points; the NOW_PLAYING_TEXT_CHANGED broadcast handles
                // later changes.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The updater posts itself again each second, so one post here is enough to start
                // the loop.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Writes the current list to the save file through the playlist manager. As with expansion,
     * the list travels through the static holder and the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840598_7c76227ba2_playlist.json");
        // Set before startService so the manager finds the list when the SAVE intent runs.
        Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays the tapped row. Negative positions, such as the -1 a RecyclerView reports for a
     * detached row, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry uses the group id as the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the row position as the item id, which
     * onContextItemSelected decodes. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, matching the check in
            // startSetRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840598_7c76227ba2_activity_title);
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
        // Class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * decision rests on canWriteSettings rather than on resultCode: granted access moves the
     * pending request to the storage step, and anything else clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cleared request is not resumed.
                if (permissionType != -1 && permissionItemIndex != -1) {
                    requestStoragePermission(permissionType, permissionItemIndex);
                }
            } else {
                permissionType = -1;
                permissionItemIndex = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id. Play, pause and stop go to the service as intents
     * and need the service reference. Previous and next go to the service only when it is on this
     * list, otherwise they just move the local current index. Shuffle and repeat change and
     * persist the mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this activity's list first, so the press always plays from
            // this list, even when the service was on another one.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a list the service is asked for track 0.
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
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
                // When the service is playing something else, previous only moves the highlighted
                // current index in the local list and redraws it; nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Mirror of previous: advance in MANUAL mode locally, or let the service advance
                // when it owns this list.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, reading the saved mode first, so a press after
                // recreation flips the persisted value.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step showing a toast.
                // Without a list it starts from OFF, so the first press picks ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position and the group id holds the action, as set in
        // onCreateItemContextMenu.
        int position = item.getItemId();
        // Items without a position id are not row-menu items and go to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is recorded as pending and the progress dialog opened, and
        // onPrepareDialog for dialog 3 starts the lookup. The item counts as handled even when
        // there is no list.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set a sound only when the matching switch is on. With write-settings
        // access already held they go to the storage step; otherwise the write-settings screen
        // comes first. For example, a notification request (2) on API 23 without access goes to
        // the settings screen, then onActivityResult, then requestStoragePermission(2, position),
        // then startSetRingtone(position, 2).
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // break leaves the switch; the request is then reported as handled.
                        requestStoragePermission(1, position);
                        break;
                    }
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                }
                break;
            // Share uses the same text builder as the share menu item, with the station name from
            // StationNames as a fallback.
            case 4:
                if (shareItemEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // buildNowPlayingText always wraps its text in the listening_to
                            // string.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, defaultColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play. A play intent for AudioService is wrapped in a PendingIntent and
            // given to the cache service to fire after the download. It carries the index, player
            // type, list id, the manager's action prefix, the title, and a second PendingIntent
            // that reloads the list file. Live streams and non-downloadable items are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes, so the
                        // play and reload PendingIntents are kept apart by the platform.
                        int reqCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.loadIntent(this, "Shoutcastradio_1599840598_7c76227ba2_playlist.json");
                        // The reload intent lets the service restore the list from the saved file
                        // before playing.
                        serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, reqCode, serviceIntent, 0);
                        // With the cache service bound it is called directly; otherwise the
                        // download is requested by starting the service with a DOWNLOAD intent
                        // that carries the same auto-play PendingIntent.
                        if (playPending != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only, with auto-play off; the same bound-or-intent choice as above.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        cacheService.startDownload(audioItem.uri);
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise the selection does nothing but is
            // still reported as handled.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row, the same as a tap.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (next group) act only when the row is the service's current track on
            // this list; the player type is set and auto-play turned off before the intent is
            // sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets progress. For the service's current track both the player position and the
            // cached progress go to 0; for any other row only the cached progress is reset, and
            // only when the cache service is bound. The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through the bound cache service or through a
            // DELETE intent when none is bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            break;
                        }
                        cacheService.deleteCache(audioItem.uri);
                    }
                }
                break;
            // Unknown groups are left to the superclass; every case above reports the item as
            // handled.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters. Views and the list are set up first. Saved state is restored before deciding
     * how to obtain the list, because a restoring dialog changes the load age. The list is then
     * built or requested, and the colours are applied last once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1599840598_7c76227ba2_activity_title);
        // The controls stub is filled with the radio controls layout and hidden if inflation
        // yields nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop are wired here; other control ids reach onClick only if
        // something else registers this activity as their listener.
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
        // The RecyclerView is assumed present; the later calls on it are not null-guarded.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only once per instance, while still at -1.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }
        boolean restoringDialog;
        // restoringDialog becomes true when the info dialog was showing or a lookup was pending,
        // so the list is then loaded with a maximum age of 0 instead of a day.
        if (savedInstanceState != null) {
            restoringDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item means the progress dialog was open at the time of the save.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text goes back into the title view immediately.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Only the auto-play index is taken from the launching intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The first-track rule is switched off for every start; only the auto-play index can start
        // playback automatically.
        loadFirstTrack = false;
        // While the playlist manager is not loading or expanding, an expandable playlist is loaded
        // through the manager and arrives as a broadcast. Otherwise the list is built right here
        // from the resource arrays.
        if (!Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840598_7c76227ba2_track_types, R.array.Shoutcastradio_1599840598_7c76227ba2_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes 86400000 ms (24 hours); a restore with a dialog passes 0.
                loadPlaylist(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Shoutcastradio_1599840598_7c76227ba2/radio_playlist_45";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Shoutcastradio_1599840598_7c76227ba2_track_files, R.array.Shoutcastradio_1599840598_7c76227ba2_track_titles, R.array.Shoutcastradio_1599840598_7c76227ba2_track_descriptions, R.array.Shoutcastradio_1599840598_7c76227ba2_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                // The service is not bound yet during onCreate, so updatePlaylistView only shows
                // the list here and auto-play waits for onServiceConnected.
                playlist = trackExpander.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start with the manager already loading or expanding, the flags are
            // recomputed. After a restore they come from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840598_7c76227ba2_track_types, R.array.Shoutcastradio_1599840598_7c76227ba2_track_files);
            }
            // The refresh progress is resumed only for an expansion still in progress, not for a
            // plain load.
            if (Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no colour yet, so the theme's primary text colour is used until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, whose view is kept in trackInfoView for onPrepareDialog.
     * Dialog 3 is the indeterminate progress shown during a lookup. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog createDialog;
        switch (id) {
            case 2:
                // Inflated each time the dialog is created, replacing the previous view reference.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                createDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Cancelling the progress dialog cancels the running lookup and removes the dialog, so
            // a later request builds a fresh one and a stale result does not arrive into it.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                createDialog = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Nothing happens on cancel when no task is recorded, for example after a result
                // has already cleared it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Shoutcastradio_1599840598_7c76227ba2.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                createDialog = super.onCreateDialog(id);
                break;
        }
        return createDialog;
    }

    /**
     * Share is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. Refresh is kept
     * only for expandable lists, and any progress deferred while the menu did not exist starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // shareActionVisible is never changed in this class, so the share item always stays.
        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping the item reference is what lets startRefreshProgress expand it; removing the
        // item nulls the reference so progress calls skip it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled. Unbinding and receiver removal happen in onStop, but a
        // playlist receiver kept there while the playlist loads is removed here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu. handled starts true and is cleared for items the superclass should
     * also see. Unhandled items and those marked false reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before expansion so the refreshed list can be restored
            // to the same row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The three repeat entries need a list; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            // Share prefers what the service is playing: its now-playing text (unless it is the
            // no_track placeholder) plus the URI for remote items. Otherwise it uses the list's
            // current item, and failing that the station name.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder text must not be shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // For remote items the stream URI is appended after a space, so the shared
                    // text points at the stream.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = description.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, defaultColor)) : description;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            }
            // The shuffle entries change and persist the mode but leave handled false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        // Short-circuits: the superclass is called only when handled is false.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retaining = false;
    }

    /**
     * Fills a dialog just before it is shown. Dialog 2 copies the info fields into the view.
     * Dialog 3 starts the lookup for pendingTrackItem: live streams use StreamInfoTask, assets use
     * AssetInfoTask on an opened file descriptor, and everything else uses RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while it is meant to be visible and its view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description follow one rule: with non-empty
                // text the heading, divider and text are shown, otherwise all three are GONE.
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The return only skips the end of the method; the description section is
                        // the last one.
                        return;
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
        } else if (id == 3) {
            // Without a pending item the progress dialog is removed on the next loop.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams whose URI is not the last bad one are looked up over the network; a
                // known-bad URI shows empty info immediately.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(TrackInfo2 info) {
                                // Marks the URI as bad, so a repeated request for the same stream
                                // skips the lookup.
                                if (info == null || info == TrackInfo2.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Empty info shows just the item's title and description.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // File and remote lookups share one callback, which copies the tag fields or falls
                // back to the item's title.
                pendingTrackItem = item;
                TrackInfoCallback fileListener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // The callback may run off the UI thread, so dialog work is posted to the
                        // handler.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                if (info != null) {
                                    trackInfoTitle = info.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                } else {
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Asset items are read from the app's assets.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/name when the list has a non-empty folder. For
                        // example, folder "music" and URI "a.mp3" give "music/a.mp3", and a null
                        // folder gives "a.mp3".
                        String audioResName = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioResName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is looked up by its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the permission type set by requestStoragePermission: 1 ringtone, 2
     * notification, 3 alarm (ringtone type 4). The sound is set only when a result exists and the
     * first entry is 0 (PERMISSION_GRANTED), and the pending request is cleared whatever the
     * answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty results array, which the platform uses when the request was
                // interrupted, counts as refusal.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(permissionItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(permissionItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(permissionItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handled by the superclass.
        permissionType = -1;
        permissionItemIndex = -1;
    }

    /**
     * On return to the screen, an expandable list is refreshed according to the manager's stored
     * status: EXPANDED leads to a fresh expansion, SAVED to a reload accepting a file up to 24
     * hours old. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists are built from resources and need no reload.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and lookup state. The info dialog's scroll offset is read from the live
     * view only while that dialog is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when present; onCreate reads a missing parcelable as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll view's current offset also updates the field, so later code sees the same
        // value.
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

    /**
     * Binds both services and registers the three receivers, then refreshes the player UI. Each
     * receiver is registered only while its field is null, which keeps a repeated start from
     * registering twice; the playlist receiver can still be registered from before onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Skips binding when the service is already bound or a bind is in flight.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, 1);
        }
        // The cache service is bound on every start; onStop unbinds it only when the connection
        // was reported.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Audio broadcasts cover state, now-playing text, position, track and error; all of them
        // are handled in AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // With the service already connected this updates the controls at once; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out before the activity leaves the screen, unless the
        // manager is saving or expanding it.
        if (playlistExpandable && playlist != null && !Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding also clears bindPending, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        // Clearing the cached views makes updatePlaybackUi set the title again, and makes the seek
        // bar be looked up afresh, after the next start.
        trackTitleView = null;
        seekBar = null;
        // Any visible refresh progress is collapsed and deferred progress cancelled, because the
        // menu may be rebuilt before the next start.
        stopRefreshProgress();
    }

    /**
     * A swatch colour of -1 means no swatch, so the controls keep their background. The fallback
     * colour always goes to applyToolbarColor, where -1 selects the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(fallbackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces the activity's
     * list, keeping the saved shuffle mode with repeat reset, and is passed to the service and the
     * view. A failed load starts an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is updated only when it has no
                // list or holds the same list as the old one. A service playing another station's
                // list keeps it.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Repeat always restarts from getInitialRepeatMode, while shuffle keeps the
                // persisted mode.
                Playlist.RepeatMode repeatMode = getInitialRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list arrives through the manager's static holder, not in the broadcast.
                Playlist loadedPlaylist = Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first carries the service's current track into the new list before
                    // the view and the service receive it.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // A freshly loaded list is written back at once; an expanded one is saved by
                    // the manager itself because SAVE_AFTER_EXPANDING is set.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPodcastPlayer();
                    hasTimeDisplay();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                    }
                    isAudioCacheEnabled();
                }
                return;
            }
            // No usable saved file: the list is expanded from the resource arrays instead.
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as a load but without the save, followed by ending the refresh
            // progress, which also runs when no list is available.
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getInitialRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1599840598_7c76227ba2_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                stopRefreshProgress();
                return;
            }
            // The first test is implied by the second, so this block runs only for ERROR
            // broadcasts; PLAYLIST_SAVED needs no action.
            if (!"com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226678.Shoutcastradio_1599840598_7c76227ba2.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            isAudioCacheEnabled();
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. Every broadcast is ignored while
     * the service is on a different list, so another station's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, starts blinking, and
                    // resets progress to zero before playback reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress, shows play and blinks the time. The title is
                    // cleared unless it is already the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the full UI, which starts the per-second updater, and
                    // keeps the time blinking.
                    case Playing:
                        isPodcastPlayer();
                        hasTimeDisplay();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused stops the blinking and shows the play button.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so per-row state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Positions come in the SEEK_POSITION extra, 0 when absent; the seek bar is updated
            // only while it is cached.
            if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                hasTimeDisplay();
                int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                setCurrentTime(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text becomes the no_track placeholder. When the service is
            // stopped and the title shows real text, the new text is blanked instead, which keeps
            // the stopped screen empty.
            if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // As with the playlist receiver, this reduces to the ERROR action; the error message,
            // when present, replaces the title.
            if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. The task reads the activity's list and both services
         * through it from the background thread.
         */
        Shoutcastradio_1599840598_7c76227ba2 activity;

        /**
         * Returns whether any cache entry changed, which onPostExecute uses to redraw the list.
         * The loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Only the null check uses this snapshot; the loops read activity.playlist again.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // keepCached decides whether completed downloads stay valid; autoDownload decides
                // whether queued items are started.
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For a service on another list a placeholder item stands in for the current
                    // one, so no row matches it.
                    boolean sameAsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameAsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Each list item with a cache entry is reconciled: completeness against the
                    // file on disk, queued downloads started when auto-download is on, and a
                    // playing or streaming state reset to STOPPED when the item is not the
                    // service's current track.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A complete entry loses that mark when caching is off or its file
                                // is gone.
                                if (cacheItem.complete) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet marked complete becomes
                                    // complete if caching is on and the file exists; otherwise it
                                    // returns to NONE.
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only if they are downloadable and
                                // not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameAsPlaying || !isCurrent)) {
                                    // For example, an entry left PLAYING from an earlier session,
                                    // now on a row that is not current, is set to STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state.
                            if (sameAsPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the entry keeps its state and
                                    // the loop moves on.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only completeness is reconciled; play states are
                    // left untouched because there is no player to compare against.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Same completeness rules as above, but expressed with continue
                                // for entries that need no change.
                                if (cacheItem.complete) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(url, false);
                                } else {
                                    // Entries that are neither complete nor DOWNLOADED are not
                                    // touched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the rows only when something changed and the task was
         * not cancelled, for example by onStop.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Unboxes the result; doInBackground always returns a Boolean, so it is never null.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
