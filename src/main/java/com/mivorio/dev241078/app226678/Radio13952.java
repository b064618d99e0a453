/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView and drives AudioService through
 * start intents for play, pause, stop, next and previous. AudioService and AudioCacheService are
 * bound in onStart and unbound in onStop. The playlist is either built straight from string-array
 * resources or, when expandable, loaded or expanded by the PlaylistManager service, which answers
 * through local broadcasts to PlaylistManagerReceiver; syncServicePlaylist then hands the new list
 * to the audio service. Service state reaches AudioServiceReceiver as broadcasts that update the
 * title, elapsed time, buttons and blink timer. Row context menus cover ringtone assignment behind
 * permission flows, sharing, track info dialogs filled by background tasks, and cache actions.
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
 * Serves as click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so every row tap ends in onItemClick and every long press in
 * onCreateItemContextMenu, then onContextItemSelected.
 */
public class Radio13952 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs: showDialog creates each one through onCreateDialog, then
     * onPrepareDialog fills it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    private static boolean startupFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a "material" parent activity can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Despite its name this holds the index from StationNames.getDefaultIndex, set in onCreate
     * while still -1; share actions use it to look up the station name when no track text is
     * available.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * Holds the context-menu action (1, 2 or 3) while a permission dialog, the system permission
     * prompt or the write-settings screen is open; -1 means nothing is pending, and every grant,
     * decline or cancel path puts it back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Carries the value passed on to setRingtone as its position while a permission step is
     * pending; onContextItemSelected fills it with the track index, and it is reset to -1 together
     * with pendingPermissionRequest.
     */
    private int pendingRingtoneType = -1;
    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private int primaryColor = -0x20000001;
    private int accentColor = -0x20000001;
    /**
     * Becomes true in onServiceConnected and is cleared in onStop after unbinding; playTrack uses
     * it to choose between binding and a direct UI refresh.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart and playTrack from issuing a second bindService while a bind is already in
     * flight; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context-menu entries and their handlers. Nothing in this class changes
     * them, so with these values only the share and track info entries are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flips on every blink tick; the tick shows the time view when true, so the text alternates
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built on the main thread, so Runnables that the info-task
     * callbacks post here run on the UI thread, where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is used once when the
     * service connects or the list view updates, then set back to -1 so later reconnects don't
     * replay it.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Refreshes the elapsed time once a second while the service is playing. It reschedules itself
     * only while isPlaying is true, so pausing or stopping ends the loop on the next tick. A
     * position of -1 means the service has none and is shown as 0:00. It posts through the seek
     * bar when one exists and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                int pos;
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The track info dialog content lives in these fields, not in the dialog, so
     * onSaveInstanceState can store it and onCreate restore it; onPrepareDialog reads them each
     * time the dialog is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up; it is saved under
     * "GettingTrackInfo", so after recreation onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL the stream info task reported an error for; isNewBadHtml compares
     * against it so that same URL gets empty info instead of another fetch.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; saved across recreation so a
     * visible dialog is reported back to onCreate.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist comes from the PlaylistManager service instead of being built
     * directly; this decides the load path in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    private boolean autoExpandPending;
    private boolean configChanging;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private CacheConnection adSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Inflated once in onCreateDialog and searched by onPrepareDialog and onSaveInstanceState for
     * the text and scroll views.
     */
    private View trackInfoView;
    // toggles the elapsed time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    private AudioService audioService;

    /**
     * Connection to AudioService. On connect it decides which side's playlist wins and runs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName _name, IBinder _service) {
            // The binder exposes the service through serviceReference; the null checks that follow
            // cover the reference giving back null.
            audioService = (AudioService) ((ServiceBinder) _service).serviceReference.get();

            serviceBound = true;
            refreshPlaybackUi();

            // On reconnect while this playlist is paused, the time display resumes blinking to
            // match the paused state.
            if ((audioService != null) && (isPlayingPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty list equal to ours, the activity
                // adopts the service's object, so index and state changes made by the service
                // appear in the adapter. When the service has no list or an empty one, ours is
                // handed over. A different non-empty list is left alone.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track that is already playing is never interrupted. For example,
                // with autoPlayTrack 2 and the service playing this list, nothing starts and the
                // value is still cleared.
                if (autoPlayTrack >= 0) {
                    if ((audioService.isStopped()) || ((audioService.isPaused())
                            && (!playlist.isSamePlaylist(audioService.getPlaylist())))) {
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
        public void onServiceDisconnected(ComponentName _name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Connection to the cache service. Once bound it switches to the shared cache file, merges
     * this activity's own file into it, and only then starts the sync task, because doInBackground
     * reads audioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder _service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) _service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio13952_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Radio13952.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // adSession is dropped along with the binding.
            cacheBound = false;
            adSession = null;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistCacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    private PlayerType playerMode = PlayerType.STREAM;
    private String statusText;

    /**
     * Builds the share text "Title (album, artist, year)" and leaves out empty parts and the
     * brackets when all three are empty. For example, title "Song", artist "X", year "1999" and no
     * album give "Song (X, 1999)". A remote item gets a space and its URI appended. Without a
     * title the URI alone is used, and a null item gives an empty argument. The result is always
     * wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String moreInfo = trackTitle + " (";
                    if (hasAlbum) {
                        moreInfo += trackAlbum;
                        if (hasArtist) {
                            moreInfo += ", " + trackArtist;
                        }
                        if (hasYear) {
                            moreInfo += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        moreInfo += trackArtist;
                        if (hasYear) {
                            moreInfo += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        moreInfo += trackYear;
                    }
                    moreInfo += ")";
                    trackTitle = moreInfo;
                }
                // Remote items carry their link so the recipient of the shared text can open the
                // stream.
                if (audioItem.isRemote()) {
                    String trackLink = audioItem.uri;
                    if (trackTitle.length() > 0) trackTitle = trackTitle + " ";
                    trackTitle = trackTitle + trackLink;
                }
                nowPlaying = trackTitle;
            } else {
                String trackUri = audioItem.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of a ringtone action, run once write-settings access exists. It first stores the
     * pending values so the permission callbacks can resume. Without WRITE_EXTERNAL_STORAGE it
     * shows a rationale dialog or asks directly, using permissionRequest as the request code. With
     * the permission it calls setRingtone at once. Note that ringtoneType is passed as
     * setRingtone's position argument; callers put the track index there.
     */
    private void setRingtoneOrRequestPermission(int permissionRequest, int ringtoneType) {
        pendingPermissionRequest = permissionRequest;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending action, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio13952.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
            }
        } else {
            // Maps the action to a ringtone type code: 1 to 1, 2 to 2 and 3 to 4. These are the
            // codes getRingtoneTypeName names as ringtone, notification sound and alarm sound.
            switch (permissionRequest) {
                case 1: {
                    setRingtone(ringtoneType, 1);
                    break;
                }
                case 2: {
                    setRingtone(ringtoneType, 2);
                    break;
                }
                case 3: {
                    setRingtone(ringtoneType, 4);
                    break;
                }
            }
            // The work finished synchronously, so nothing is left pending.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to read the saved playlist JSON if it is not older than
     * maxAgeMillisecs. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.action.LOAD",
                null, this, Radio13952_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13952_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Completion path for the track info fetch, called from task callbacks. It clears the task
     * references first and then posts the UI work to the handler. Missing or empty info shows only
     * the row title. Otherwise the stream's song title follows the row title after a blank line,
     * and a block of status, listeners, peak, maximum and bitrate lines is built. Artist, album
     * and year are blanked, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed before the info dialog opens, so the two never
                // stack.
                removeDialog(DIALOG_PROGRESS);
                String shoutcastText;
                // Compares by reference with the object TrackInfo2.empty() returns, which is the
                // value passed in for URLs that failed before.
                if ((info == null) || (info == TrackInfo2.empty())) {
                    trackInfoTitle = item.title;
                    shoutcastText = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                }
                trackInfoShoutcast = shoutcastText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * True only for a non-null URL that differs from the last failed one. A null URL gives false,
     * which sends a live stream straight to the empty-info path.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be a different
     * object, and stores the mode name under PLAYLIST_MODE. getPlaylistMode reads it back there
     * first, and loads, expansions and the direct build all take it from there. commit writes
     * synchronously, so the next read already sees it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) audioServicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * Pushes the mode through the service's own setter, sets it on the local list and stores its
     * name under REPEAT_MODE. The toast is shown only for a non-empty message, so menu callers
     * pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * Shows pause and hides play only when the argument is true and the service holds this
     * playlist; in every other case play is shown. For example, while the service plays another
     * list, play stays visible even if the argument is true. Both views are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean ignored) {
        boolean isPlayingPlaylist = (ignored) && (isPlayingPlaylist());
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (isPlayingPlaylist) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) if (isPlayingPlaylist) pauseButton.setVisibility(View.VISIBLE);
        else pauseButton.setVisibility(View.GONE);
    }

    /**
     * First step of a ringtone action when the app may not change system settings. It stores the
     * pending values, explains in a dialog, and on OK opens the system write-settings screen for
     * this package with request code 50; onActivityResult picks that code up and resumes.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, int ringtoneType) {
        pendingPermissionRequest = permissionRequest;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        showPermissionDialog(message, dialogClickListener, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    // brings the service's playlist in line with a freshly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // If the service already holds newPlaylist itself, the index matching is skipped. If it
            // holds a different object that is not the same playlist as newPlaylist, the service
            // keeps its own list and nothing is handed over.
            if (servicePlaylist != newPlaylist) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's own index is trusted when it points at the item the service is
                // playing, and that index is then applied to newPlaylist without checking
                // newPlaylist's item at that index. Otherwise the playing item is searched in
                // newPlaylist, first as an item and then by URI. For example, if the service's
                // index is stale and the playing track sits at 5 in the new list, indexOf returns
                // 5.
                int newTrackIndex = servicePlaylist.getCurrentIndex();
                if ((newTrackIndex == -1) ||
                        (!AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))) {

                    AudioItem serviceAudioItem = audioService.getCurrentItem();
                    if (serviceAudioItem != null) {
                        newTrackIndex = newPlaylist.indexOf(serviceAudioItem);
                        if (newTrackIndex == -1)
                            newTrackIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                    } else {
                        newTrackIndex = -1;
                    }
                }
                // An index that is not valid for the new list, -1 for example, leaves
                // newPlaylist's current index as it was.
                if (newPlaylist.isValidIndex(newTrackIndex)) {
                    newPlaylist.setCurrentIndex(newTrackIndex);
                }
            }
            // The new list takes over the service's state, so rows and buttons show playing or
            // paused correctly after a reload.
            newPlaylist.playbackState = audioService.getState();
        }
        // Reached whenever the service had no list, held this exact object, or held a matching
        // list; the service then plays from newPlaylist.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means the icon color is taken from the toolbar theme's text color; if the
     * theme attribute is missing, primaryColor keeps its earlier value. The accent color is worked
     * out from the primary color, but only the primary color is applied here, tinting play, pause
     * and stop with SRC_IN and coloring the title and time text.
     */
    private void applyThemeColor(int primaryColor2) {
        if (primaryColor2 == -1) {
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
                primaryColor2 = ThemeUtils.getTextColor(themedContext);
                primaryColor = primaryColor2;
            }
        } else {
            primaryColor = primaryColor2;
        }
        accentColor = primaryColor;
        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
            accentColor = ThemeUtils.getAccentColor(themedContext, primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of a ringtone action. It needs mounted external storage, a valid row, an item
     * that is not a live stream and, for type 1, telephony support. Each failure shows a toast
     * naming the type. On success SetRingtoneService receives the item, the playlist folder and
     * the type. getRingtoneTypeName throws for types other than 1, 2 and 4, but callers only map
     * to those.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            android.widget.Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    android.widget.Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG)
                            .show();
                    return;
                } else if ((!isTelephonyAvailable()) && (ringtoneType == 1)) {
                    android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                    return;
                }
            }
            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
        } else {
            android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as the -1 a RecyclerView reports for a row that is no longer bound,
     * are dropped.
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
     * The view is looked up on first use and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) currentTimeView.setText(value);
    }

    /**
     * Moves the local current index and reads the row through the adapter, so playlistView must
     * already exist. Playback starts only when the row exists and the service is present. The
     * service gets this playlist and a play intent with the index. trackTitleView is cleared
     * because refreshPlaybackUi sets the title only while that field is null. If not bound yet,
     * binding with the same intent lets onServiceConnected refresh the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else refreshPlaybackUi();
        }
    }

    /**
     * statusText mirrors what is shown, so it can be saved in the bundle and checked against
     * no_track when playback stops.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) trackTitleView = ((TextView) findViewById(R.id.track_title));
        if (trackTitleView != null) trackTitleView.setText(value);
    }

    /**
     * Display names for the type codes; any code other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4: {
                return getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Each item carries the track index as its item id and the action as its group id,
        // matching onCreateItemContextMenu. An id of -1 is not a track and goes to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);
        Intent intent = null;
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm work alike: if the matching allowed flag is false
            // nothing happens. Otherwise write-settings access is checked first and external
            // storage second, with the action number also used as the permission request code and
            // the row index carried as the second value.
            case 1: {
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1,
                                trackIndex);
                    } else {
                        setRingtoneOrRequestPermission(1,
                                trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2,
                                trackIndex);
                    } else {
                        setRingtoneOrRequestPermission(2,
                                trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3,
                                trackIndex);
                    } else {
                        setRingtoneOrRequestPermission(3,
                                trackIndex);
                    }
                }
                break;
            }
            // Shares the row as plain text through the chooser. It uses getNowPlayingText, and the
            // station name only if that text is empty.
            case 4: {
                if (!shareAllowed) break;
                AudioItem audioItem;

                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        audioItem = item1;
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        audioItem = null;
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    audioItem = null;
                }
                if (audioItem != null) {
                    String nowPlaying = getNowPlayingText(audioItem);
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                    }
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                }
                if (intent != null) startActivity(intent);
                break;
            }
            // Stores the row and opens the progress dialog; onPrepareDialog sees pendingTrackItem
            // and starts the matching info task.
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        pendingTrackItem = item2;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Download followed by auto-play, offered only for downloadable items that are not
            // live streams. The PLAY intent carries index, player type, playlist id, manager
            // prefix, title and a PendingIntent that reloads the playlist JSON. It is wrapped in a
            // PendingIntent whose request code comes from RequestCodes.next(), so separate
            // downloads do not share one PendingIntent. A bound cache service gets it directly;
            // otherwise a DOWNLOAD intent carries it.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(trackIndex);
                    if ((audioItem2 != null) && (audioItem2.isDownloadable())
                            && (!audioItem2.type.isLiveStream())) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem2.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Radio13952_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty()))
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", trackTitle);
                        Intent loadIntent = Radio13952_PlaylistManager.createLoadIntent(this, "Radio13952_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem2.uri, false, true, autoplayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem2.uri);
                                serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            // Download without auto-play. When the cache service is bound, startDownload runs
            // directly and the case falls through to return true; otherwise a DOWNLOAD intent is
            // built and started here.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem3 = playlist.getItem(trackIndex);
                    if ((audioItem3 != null) && (audioItem3.isDownloadable())
                            && (!audioItem3.type.isLiveStream())) if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem3.uri);
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                    } else {
                        audioCacheService.startDownload(audioItem3.uri);
                    }
                }
                if (intent == null) {
                    break;
                }
                startService(intent);
                return true;
            }
            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem4 = playlist.getItem(trackIndex);
                    if (audioItem4 != null) audioCacheService.cancelDownload(audioItem4.uri);
                }
                break;
            }
            // Resets listening progress to zero. For the service's current track the service
            // position is reset too, and then the cache entry. For any other row only the cache
            // entry is reset, which needs a bound cache service. The adapter redraws so the row's
            // progress display updates.
            case 18: {
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                boolean progressReset = false;
                boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex));
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    progressReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    progressReset = true;
                }
                if (progressReset) {
                    RecyclerView.Adapter adapter2 = playlistView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem5 = playlist.getItem(trackIndex);
                    if (audioItem5 != null) if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioItem5.uri);
                    } else {
                        audioCacheService.deleteCache(audioItem5.uri);
                    }
                }
                if (intent == null) {
                    break;
                }
                startService(intent);
                return true;
            }
            case 14:
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row the service is currently playing from this
            // playlist. The inner switch reads the group id again to choose the action.
            case 16:
            case 17: {
                boolean isCurrent = (audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(trackIndex));
                if (!isCurrent) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = null;
                switch (item.getGroupId()) {
                    case 16: {
                        serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        break;
                    }
                    case 17: {
                        serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        break;
                    }
                }
                if (serviceIntent != null) {
                    startService(serviceIntent);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * viewId is the row position. It becomes each entry's item id, so onContextItemSelected gets
     * the track index back from getItemId. An invalid position leaves the menu empty. Track info
     * is offered only when the row has an item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if ((playlist == null) || (!playlist.isValidIndex(viewId))) {
            return;
        }
        AudioItem audioItem = playlist.getItem(viewId);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ((ringtoneAllowed) && (isTelephonyAvailable())) {
            menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, viewId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio13952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. If access was granted and both pending values
     * are set, the ringtone flow goes on to the storage permission check; if not, both values are
     * cleared. super always sees the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent streamIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1)
                        && (pendingRingtoneType != -1)) {
                    setRingtoneOrRequestPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, streamIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play gives the service this playlist and starts at its current
     * index, or at 0 when there is none. Previous and next go through the service when it holds
     * this playlist; otherwise they only move the local index and redraw, so nothing starts
     * playing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();

        switch (viewId) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist
                            .getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the list's own
            // field.
            case R.id.indicator_shuffle: {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
                // counts as OFF, so the first press sets ONE_TRACK.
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
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Builds the screen, restores dialog and status state from the bundle, and then gets a
     * playlist. If the PlaylistManager is idle, an expandable list is loaded from its saved JSON
     * and a fixed list is built from resources at once. If the manager is busy, the activity waits
     * for its broadcast and shows the spinner while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio13952_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, so the button
            // lookups below find them.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) controls.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) stopButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultColor == -1) defaultColor = StationNames.getDefaultIndex(this);

        boolean gettingTrackInfo = false;

        // All keys here must match those written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running when the activity went away; this
            // counts like a visible dialog when the load age is chosen below.
            if (pendingTrackItem != null) gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text; this also primes statusText for the Stopped check in the
            // receiver.
            if (statusText != null) setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoExpandPending = false;

        if (!Radio13952_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio13952_track_types, R.array.Radio13952_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. A saved list up to a day old is used on a normal start,
                // and a max age of 0 is requested when a track info dialog or fetch was restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built here directly from the resource arrays, with the
                // stored shuffle mode and repeat OFF, and shown at once with no broadcast round
                // trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Radio13952/radio_playlist_10";
                expander = expander.fromResources(this, R.array.Radio13952_track_files, R.array.Radio13952_track_titles, R.array.Radio13952_track_descriptions, R.array.Radio13952_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                updatePlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed; on recreation the values restored from
            // the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio13952_track_types, R.array.Radio13952_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio13952_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        applyThemeColor(-1);
    }

    /**
     * The info dialog's view is inflated once here, and its text is filled by onPrepareDialog. OK
     * and cancel both clear showingTrackInfo, so a later save does not record it as open.
     * Cancelling the progress dialog cancels a running task and removes the dialog; without a task
     * it only closes.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                Dialog dialog;
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

                return dialog;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is forced into the toolbar with its icon, or removed if disabled. The refresh item is
     * kept only for expandable lists; if the spinner was requested before the menu existed, it
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference. It also unregisters the playlist
     * receiver that onStop may have left registered while a load was pending.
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text unless it equals no_track, with a remote item's
     * URI appended. Without a service track it uses the local current item, and the station name
     * is the last fallback. Shuffle items mark themselves unhandled so super also sees them;
     * repeat items are unhandled when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ((nowPlayingItem != null) && (nowPlayingItem.isRemote())) {
                        String trackLink = nowPlayingItem.uri;
                        if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + trackLink;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            new Object[]{StationNames.getName(this, defaultColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);

                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so updatePlaylistView can restore it when the
                // expanded list arrives.
                saveListPosition();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                android.widget.Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                handled = false;
        }
        if (handled) return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the activity leaves the foreground; configChanging is reset
     * here and set again by onRetainCustomNonConfigurationInstance during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the info dialog from the stored fields, hiding the heading, rule and text of each
     * empty section, and scrolls to the saved offset after layout through a posted Runnable. For
     * the progress dialog it picks the fetch by item kind: a live stream uses StreamInfoTask
     * unless its URL failed before, an asset uses AssetInfoTask on an opened descriptor, and
     * anything else uses RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
                            title = getString(R.string.track_has_no_title);
                        else title = trackInfoTitle;
                        titleView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View rule1 = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView1 = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (rule1 != null) rule1.setVisibility(View.GONE);
                        if (textView1 != null) textView1.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (rule1 != null) rule1.setVisibility(View.VISIBLE);
                        if (textView1 != null) {
                            textView1.setText(trackInfoArtist);
                            textView1.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    rule1 = trackInfoView.findViewById(R.id.album_line);
                    textView1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (rule1 != null) rule1.setVisibility(View.GONE);
                        if (textView1 != null) textView1.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (rule1 != null) rule1.setVisibility(View.VISIBLE);
                        if (textView1 != null) {
                            textView1.setText(trackInfoAlbum);
                            textView1.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    rule1 = trackInfoView.findViewById(R.id.year_line);
                    textView1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (rule1 != null) rule1.setVisibility(View.GONE);
                        if (textView1 != null) textView1.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (rule1 != null) rule1.setVisibility(View.VISIBLE);
                        if (textView1 != null) {
                            textView1.setText(trackInfoYear);
                            textView1.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule1 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (rule1 != null) rule1.setVisibility(View.GONE);
                        if (textView1 != null) textView1.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (rule1 != null) rule1.setVisibility(View.VISIBLE);
                        if (textView1 != null) {
                            textView1.setText(trackInfoShoutcast);

                            textView1.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    rule1 = trackInfoView.findViewById(R.id.description_line);
                    textView1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (rule1 != null) rule1.setVisibility(View.GONE);
                        if (textView1 != null) textView1.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (rule1 != null) rule1.setVisibility(View.VISIBLE);
                        if (textView1 != null) {
                            textView1.setText(trackInfoDescription);
                            textView1.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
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
                }
            }
            break;
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingTrackItem;
                if (item != null) if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                // A null result ends the fetch with an error toast; the UI part is
                                // posted because the callback may not run on the main thread.
                                if (info != null) {
                                    showTrackInfo(item, info);
                                } else {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_PROGRESS);
                                                android.widget.Toast.makeText(Radio13952.this, R.string.error_could_not_get_metadata,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Remembering the failed URL makes the next request for that
                                // stream skip the fetch and show empty info.
                                lastBadHtml = url;
                            }
                        };
                        trackInfoTask = new StreamInfoTask(listener);
                        ((StreamInfoTask) trackInfoTask).execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final TrackInfoCallback listener = new TrackInfoCallback() {

                        public void onAssetFileDescriptor(AssetFileDescriptor assetFD, TrackInfo2 info) {
                            // Only the info callback is used; nothing calls this, and a descriptor
                            // handed here is just closed.
                            try {
                                assetFD.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                // Non-null info goes to Radio13952$ShowTrackInfoCallback together
                                // with the item.
                                new Radio13952$ShowTrackInfoCallback(Radio13952.this, item).onTrackInfo(info);
                            } else {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            android.widget.Toast.makeText(Radio13952.this, R.string.error_could_not_get_metadata,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder becomes a path prefix, so folder "music" and uri
                            // "a.mp3" open "music/a.mp3"; a null or empty folder opens the bare
                            // file name.
                            if ((folder != null) && (!"".equals(folder))) folder = folder + "/";
                            else {
                                folder = "";
                            }
                            AssetFileDescriptor assetFD = getAssets().openFd(folder + filename);
                            task.execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        android.widget.Toast
                                                .makeText(
                                                        Radio13952.this,
                                                        getString(
                                                                R.string.unable_to_get_track_info,
                                                                new Object[]{item.title}),
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new RemoteInfoTask(listener);
                        ((RemoteInfoTask) trackInfoTask).execute(new String[]{item.uri});
                    }
                } else if (handler != null) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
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

    /**
     * Request codes 1, 2 and 3 come from setRingtoneOrRequestPermission and map to ringtone types
     * 1, 2 and 4; a grant is code 0 (PERMISSION_GRANTED) in the first slot, and an empty result
     * array counts as denied. The stored pending value is passed as setRingtone's position. Both
     * pending values are cleared on every code, including those handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1: {
                granted = (grantResults.length > 0) && (grantResults[0] == 0);
                if (granted) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                granted = (grantResults.length > 0) && (grantResults[0] == 0);
                if (granted) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                granted = (grantResults.length > 0) && (grantResults[0] == 0);
                if (granted) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable lists are refreshed when returning from the background. EXPANDED status
     * triggers a fresh expansion; SAVED reloads the JSON if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio13952_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and menu flags that onCreate reads back under the same keys. The
     * info dialog's scroll offset is read live from its scroll view only while the dialog is
     * showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service only if it is neither bound nor being bound. The cache service is
     * bound on every start, which pairs with the unbind in onStop. Each of the three local
     * receivers is registered only if the previous one was cleared. The final refresh catches up
     * on state that changed while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list goes back to the manager for saving unless it is already saving or expanding,
        // so changes made while visible, such as the current index, are kept.
        if ((playlistExpandable) && (playlist != null) && (!Radio13952_PlaylistManager.isSavingOrExpanding(this))) {
            requestPlaylistSave();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if ((playlistReceiver != null) && (playlist != null)) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again and refreshPlaybackUi
        // fetches the title anew.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A toolbar color of -1 leaves the control bar background unchanged; the icon color is always
     * passed to applyThemeColor, where -1 means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(this.toolbarColor);

        }

        applyThemeColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands the manager an empty shell playlist through its static slot, with asset path, stored
     * shuffle mode and repeat OFF, then sends the resource ids and file name so the service fills
     * and saves it. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio13952_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Radio13952/radio_playlist_10";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio13952_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio13952_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio13952_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio13952_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio13952_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13952_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once, with this activity as its listeners, and later only swaps its
     * playlist; then restores the scroll position. Auto-play follows the same rule as in
     * onServiceConnected: it starts only when the service is stopped or paused on another list,
     * and the request is cleared either way.
     */
    private void updatePlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio13952);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        boolean sameServicePlaylist;

        if (autoPlayTrack >= 0) {
            sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameServicePlaylist))) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoExpandPending)
                return;
            sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameServicePlaylist))) {
                playTrack(0);
            }
        }
        autoExpandPending = false;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins; valueOf throws IllegalArgumentException if it names no ShuffleMode
     * constant. Without a stored name the local list's mode is used, then the service's, and
     * SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads from the activity's own preferences, not the audio preferences file; with no saved
     * value it scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the list's playback
     * state and current index.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState
                            .name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds a list matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 no runtime grant is needed to write system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true
                : Settings.System.canWrite(this));
    }

    /**
     * Treats a missing TelephonyManager as available and a phone type of 0 (PHONE_TYPE_NONE) as no
     * telephony.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telManager = (TelephonyManager) getSystemService("phone");
        return (telManager == null) || (telManager.getPhoneType() != 0);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value Environment reports for MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise progressRunning
     * defers that until onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is set only while trackTitleView
     * is null, which is why playTrack and onStop clear that field. While playing, it posts the
     * progress updater one second out.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && (isPlayingPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list travels to the manager through its static slot, and the SAVE intent only names the
     * file.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.action.SAVE",
                null, this, Radio13952_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio13952_playlist.json");
        Radio13952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs off the main thread and reads the activity's playlist and service fields directly. It
     * reconciles each cache entry with the file on disk, starts queued downloads when
     * auto-download is on, and mirrors the playing state onto the current row. It returns whether
     * any entry changed, and onPostExecute redraws the list only then.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio13952 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean playingPlaylist;
            AudioItem nowPlayingItem;
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean preferExternal = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    playingPlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    // When the service plays another list, no row should match as now playing, so
                    // each row is compared against an empty item.
                    nowPlayingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String fromUri = audioItem.uri;
                        boolean isNowPlaying = (audioItem.isSameAs(nowPlayingItem));
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem1 = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem1.complete) {
                                // A cached file counts as valid only when caching is enabled
                                // and the named file exists. A complete entry without a
                                // valid file is marked incomplete.
                                boolean cacheFileValid = (preferExternal) && ((activity.audioCacheService != null) && (cacheItem1.fileName != null) && (cacheItem1.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem1.fileName)).exists()));

                                if (!cacheFileValid) {
                                    activity.audioCacheService.setComplete(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem1.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileValid = (preferExternal) && ((activity.audioCacheService != null) && (cacheItem1.fileName != null) && (cacheItem1.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem1.fileName)).exists()));

                                if (cacheFileValid)
                                    activity.audioCacheService.setComplete(fromUri, true);
                                else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state1 = cacheItem1.state;
                            // Queued items start downloading only when auto-download is on and the
                            // item is downloadable and not a live stream.
                            if ((autoDownload) && (state1 == CacheItem.CacheState.QUEUED)) {
                                if ((audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))) {
                                    activity.audioCacheService.startDownload(audioItem.uri);
                                }
                            } else if (((state1 == CacheItem.CacheState.PLAYING) || (state1 == CacheItem.CacheState.STREAMING)) && ((!playingPlaylist) || (!isNowPlaying))) {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes STREAMING, PLAYING or PAUSED from the service; in
                        // any other service state the row is left as it is and does not count as a
                        // change.
                        if ((!playingPlaylist) || (!isNowPlaying)) continue;

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                            else {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                        } else continue;
                        changed = true;
                    }

                } else {

                    // Without a bound audio service only file validity is checked; playing states
                    // and queued downloads are left as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String fromUri = audioItem.uri;
                        if (!activity.audioCacheService.hasItem(fromUri)) continue;

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.complete) {
                            boolean cacheFileValid = (preferExternal)
                                    && ((activity.audioCacheService != null)
                                    && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                    && (new File(activity.audioCacheService.getFilePath(
                                    cacheItem.fileName)).exists()));

                            if (cacheFileValid) {
                                continue;
                            } else {
                                activity.audioCacheService.setComplete(fromUri, false);
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cacheFileValid = (preferExternal)
                                    && ((activity.audioCacheService != null)
                                    && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                    && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                            if (cacheFileValid) {
                                activity.audioCacheService.setComplete(fromUri, true);
                            } else {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The local named ok holds isCancelled(); the list is redrawn only when the task was
            // not cancelled and something changed.
            boolean ok = isCancelled();
            if ((!ok) && (changed) && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts. Broadcasts arriving while the service plays
     * another list are ignored.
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

                // valueOf throws IllegalArgumentException if the state name is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // with the text left visible, and resets the time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing refreshes the title and time, starts the progress updater and stops
                    // any blinking from a previous pause.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    }
                    // The seek bar is looked up here because onStop drops it. The title is cleared
                    // only when it shows something other than no_track, and a null statusText
                    // leaves it untouched.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    }
                }
                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While stopped, a real title replaces a non-no_track
                // status with blank text, so a stopped player does not keep showing the old track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");

                if (errorMessage != null) setTrackTitle(errorMessage);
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

            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives PlaylistManager results. On LOADED and EXPANDED, samePlaylist is measured against
     * the old list before the field is replaced. The new list gets repeat OFF and the stored
     * shuffle mode, and is synced to the service and shown. A LOADED list is also saved back and
     * followed by a UI refresh. NOT_LOADED falls back to expanding, and EXPANDED always stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean samePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService
                        .getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio13952_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    requestPlaylistSave();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if ((audioService != null) && (isPlayingPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService
                        .getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio13952_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226678.Radio13952.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; valueOf throws
                // IllegalArgumentException on an unknown status name.
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }
}
