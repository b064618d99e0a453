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
 * Serves as the OnClickListener of the play, pause and stop buttons wired in onCreate and as both
 * listeners that refreshTrackList hands to PlaylistAdapter, so a tap on a row ends in onItemClick
 * and a long press builds its menu in onCreateItemContextMenu.
 */
public class Shoutcastradio_1599840861_2dea3dff3f extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean startupFlag = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable delegates
     * to it with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The codes 1, 2 and 3 play three roles at once: the context menu group ids added in
     * onCreateItemContextMenu, the request codes given to ActivityCompat.requestPermissions, and
     * the cases switched on in requestRingtoneAccess and onRequestPermissionsResult.
     * PERMISSION_NONE (-1) marks that nothing is pending and is also stored in
     * pendingRingtoneType, which otherwise holds a track index, so -1 cannot stand for a real
     * track there.
     */
    private static final int PERMISSION_NONE = -1;
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; other entries such as
     * "StatusText" are written as literals, so a renamed key must change in both places.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private int toolbarColor;
    /**
     * Last text put into the title view by setTrackTitle; it survives recreation through the
     * "StatusText" bundle entry and is compared with R.string.no_track when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created anew each time the cache service connects, and cancelled and dropped in onStop.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of track info dialog 2. showTrackInfo fills them,
     * onCreate restores them from the bundle, and onPrepareDialog hides each section whose field
     * is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is open: onContextItemSelected
     * sets it before showDialog(3), onPrepareDialog starts the fetch from it, and showTrackInfo or
     * a cancel clears it. While non-null it is saved under "GettingTrackInfo", which makes
     * onCreate treat the fetch as still in progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info fetch reported an error; isNewHtml uses it to skip
     * fetching that uri again. Being volatile, a write from the task's callback is visible to any
     * thread that reads it later.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the PlaylistManager instead of straight from resources; it
     * decides whether onStop saves, onRestart renews and the refresh menu item exists.
     */
    private boolean playlistExpandable;
    private boolean autoExpandPending;
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Means the refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists and
     * carried across recreation in the bundle.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnection adSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int defaultColor = -1;
    /**
     * pendingPermissionRequest holds one of the PERMISSION_ codes and pendingRingtoneType holds
     * the playlist index of the chosen track; both are kept while the user answers a confirmation
     * dialog, the permission prompt or the system settings screen.
     */
    private int pendingPermissionRequest = PERMISSION_NONE;
    private int pendingRingtoneType = PERMISSION_NONE;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both start at a fixed value and are replaced in applyToolbarColors when it receives a color
     * other than -1 or the theme defines a toolbar theme.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called; onStart checks both so a bind still in progress is not
     * repeated, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates both the menu entry added in onCreateItemContextMenu and the matching case
     * in onContextItemSelected, so an entry and its action stay enabled together.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on every blink tick; the visibility applied is the value before the toggle.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that builds the activity, the main thread on Android, so
     * the Runnables posted from showTrackInfo and onPrepareDialog touch dialogs and views on that
     * thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * onServiceConnected and refreshTrackList first runs with both a playlist and the service
     * consumes it and resets it to -1, so it acts at most once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service it references can come
            // back null, which each later step checks before use.
            Shoutcastradio_1599840861_2dea3dff3f.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Shoutcastradio_1599840861_2dea3dff3f.this.serviceBound = true;
            // Refreshes title, time and buttons first, from whatever playlist the service already
            // holds.
            Shoutcastradio_1599840861_2dea3dff3f.this.updateNowPlaying();
            // If the service was left paused on this playlist, the elapsed time starts blinking at
            // once instead of waiting for the next Paused broadcast.
            if (Shoutcastradio_1599840861_2dea3dff3f.this.audioService != null && Shoutcastradio_1599840861_2dea3dff3f.this.isPlayingCurrentPlaylist()
                    && Shoutcastradio_1599840861_2dea3dff3f.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Shoutcastradio_1599840861_2dea3dff3f.this.startBlinking();
            }
            // Reconciles the two playlists: when the service holds a non-empty list that is the
            // same playlist, the activity adopts the service's object so the rows match what is
            // playing; when the service holds none or an empty one, it receives the activity's
            // list. A different non-empty list in the service is left alone.
            if (Shoutcastradio_1599840861_2dea3dff3f.this.playlist != null
                    && Shoutcastradio_1599840861_2dea3dff3f.this.audioService != null) {
                Playlist servicePlaylist = Shoutcastradio_1599840861_2dea3dff3f.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Shoutcastradio_1599840861_2dea3dff3f.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Shoutcastradio_1599840861_2dea3dff3f.this.playlist = servicePlaylist;
                        // Each hand-over to the service in this activity sets playerType to 3 and
                        // turns autoplay off; start intents carry the same 3 as their PLAYER_TYPE
                        // extra.
                        Shoutcastradio_1599840861_2dea3dff3f.this.audioService.playerType = 3;
                        Shoutcastradio_1599840861_2dea3dff3f.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1599840861_2dea3dff3f.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Shoutcastradio_1599840861_2dea3dff3f.this.audioService.setPlaylist(Shoutcastradio_1599840861_2dea3dff3f.this.playlist);
                    Shoutcastradio_1599840861_2dea3dff3f.this.audioService.playerType = 3;
                    Shoutcastradio_1599840861_2dea3dff3f.this.audioService.setAutoPlay(false);
                }
                // Auto-play starts only when it would not cut into other playback: the service
                // must be stopped, or paused on another playlist. With AutoPlayTrack 4 and a
                // stopped service, track 4 plays; with the service paused on this same list
                // nothing starts, yet the request is still consumed.
                if (Shoutcastradio_1599840861_2dea3dff3f.this.autoPlayTrack >= 0) {
                    if (Shoutcastradio_1599840861_2dea3dff3f.this.audioService.isStopped() ||
                            (Shoutcastradio_1599840861_2dea3dff3f.this.audioService.isPaused() && !Shoutcastradio_1599840861_2dea3dff3f.this.playlist.isSamePlaylist(Shoutcastradio_1599840861_2dea3dff3f.this.audioService.getPlaylist()))) {
                        Shoutcastradio_1599840861_2dea3dff3f.this.playTrackAt(Shoutcastradio_1599840861_2dea3dff3f.this.autoPlayTrack);
                    }
                    Shoutcastradio_1599840861_2dea3dff3f.this.autoPlayTrack = -1;
                    Shoutcastradio_1599840861_2dea3dff3f.this.autoExpandPending = false;
                    return;
                }
                if (Shoutcastradio_1599840861_2dea3dff3f.this.autoExpandPending) {
                    Shoutcastradio_1599840861_2dea3dff3f.this.playTrackAt(0);
                    Shoutcastradio_1599840861_2dea3dff3f.this.autoExpandPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy
            // clears it.
            Shoutcastradio_1599840861_2dea3dff3f.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // switchToFile runs before loadAndMerge, and the sync task is started only after both
            // calls have returned.
            Shoutcastradio_1599840861_2dea3dff3f.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Shoutcastradio_1599840861_2dea3dff3f.this.cacheBound = true;
            Shoutcastradio_1599840861_2dea3dff3f.this.audioCacheService.switchToFile("audio_cache.dat");
            Shoutcastradio_1599840861_2dea3dff3f.this.audioCacheService.loadAndMerge("Shoutcastradio_1599840861_2dea3dff3f_cache.dat");
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            Shoutcastradio_1599840861_2dea3dff3f.this.cacheSyncTask = new PlaylistCacheSyncTask();
            Shoutcastradio_1599840861_2dea3dff3f.this.cacheSyncTask.activity = Shoutcastradio_1599840861_2dea3dff3f.this;
            Shoutcastradio_1599840861_2dea3dff3f.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Shoutcastradio_1599840861_2dea3dff3f.this.cacheBound = false;
            Shoutcastradio_1599840861_2dea3dff3f.this.adSession = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Starting from blinkVisible false, successive ticks make the time invisible, visible,
            // invisible and so on; stopBlinking forces it visible but leaves the flag as it is.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run reads the position, shows it and reposts itself after 1000 ms only while
            // the service is playing, so the loop ends on its own after a pause or stop. A
            // position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Shoutcastradio_1599840861_2dea3dff3f.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Shoutcastradio_1599840861_2dea3dff3f.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the title followed by the available album, artist and year in parentheses, then the
     * uri for remote items. Title "Song", album "Blue" and year "1999" with no artist give "Song
     * (Blue, 1999)"; a remote item adds a space and its uri. Without a title only the uri is used,
     * and a null track leaves the part empty, yet the result still passes through
     * R.string.listening_to.
     */
    private String getNowPlayingText(final AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String text = track.title;
                final String album = track.album;
                final String artist = track.artist;
                final String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
                nowPlaying = text;
            } else if (track.uri != null && track.uri.length() > 0) {
                nowPlaying = track.uri;
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Carries a ringtone request through the storage permission. The code and track index are
     * stored first, because when permission is missing the answer comes later in
     * onRequestPermissionsResult. With permission granted the ringtone is set at once and the
     * pending pair cleared; otherwise a rationale dialog or the system prompt appears, with
     * permissionCode as the request code.
     */
    private void requestRingtoneAccess(final int permissionCode, final int trackIndex) {
        this.pendingPermissionRequest = permissionCode;
        this.pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; showConfirmDialog routes both
                            // buttons to this listener, so the default case is the Cancel button
                            // and clears the pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840861_2dea3dff3f.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1599840861_2dea3dff3f.this.pendingPermissionRequest);
                                return;
                            default:
                                Shoutcastradio_1599840861_2dea3dff3f.this.pendingPermissionRequest = PERMISSION_NONE;
                                Shoutcastradio_1599840861_2dea3dff3f.this.pendingRingtoneType = PERMISSION_NONE;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Shoutcastradio_1599840861_2dea3dff3f.this.pendingPermissionRequest = PERMISSION_NONE;
                        Shoutcastradio_1599840861_2dea3dff3f.this.pendingRingtoneType = PERMISSION_NONE;
                    }
                });
                return;
            }
            // The request code comes back in onRequestPermissionsResult, whose cases 1 to 3 map to
            // the same RingtoneManager types as the switch below: ringtone, notification sound,
            // alarm sound.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
            return;
        }
        switch (permissionCode) {
            case 1:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = PERMISSION_NONE;
        this.pendingRingtoneType = PERMISSION_NONE;
    }

    /**
     * Asks the PlaylistManager to load the saved playlist file; playlistReceiver listens for the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED results. Callers pass 86400000 ms, one day, except
     * that onCreate passes 0 when a track info dialog is showing or its fetch was still open.
     */
    private void startPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840861_2dea3dff3f_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Delivers fetched details to dialog 2. The task and pending item are cleared right away, so a
     * state save during the hand-over no longer records a fetch in progress; the UI work is posted
     * to handler, so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String trackInfoShoutcast;
                    // Closes progress dialog 3 and discards it, so the next showDialog(3) builds a
                    // new one.
                    Shoutcastradio_1599840861_2dea3dff3f.this.removeDialog(3);
                    // trackInfo is compared by reference with TrackInfo2.empty(). With data, a
                    // non-empty song title goes under the item title after two line separators,
                    // e.g. "Radio One", a blank line, "Song X"; the stream block lists status,
                    // listeners, peak, maximum and bitrate, one per line. A status of 0 reads as
                    // offline, any other value as online.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                                : item.title;
                        trackInfoShoutcast = Shoutcastradio_1599840861_2dea3dff3f.this.getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + Shoutcastradio_1599840861_2dea3dff3f.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))
                                + lineSeparator + Shoutcastradio_1599840861_2dea3dff3f.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))
                                + lineSeparator + Shoutcastradio_1599840861_2dea3dff3f.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))
                                + lineSeparator + Shoutcastradio_1599840861_2dea3dff3f.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    } else {
                        // Without data the title is the item's own and the stream block is empty,
                        // so its section is hidden.
                        Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections and shows only title, stream statistics and
                    // description.
                    Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoArtist = "";
                    Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoAlbum = "";
                    Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoYear = "";
                    Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoDescription = item.description;
                    // New details start scrolled to the top; only a restored dialog reuses a saved
                    // offset.
                    Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoScrollY = 0;
                    Shoutcastradio_1599840861_2dea3dff3f.this.showingTrackInfo = true;
                    Shoutcastradio_1599840861_2dea3dff3f.this.showDialog(2);
                    Shoutcastradio_1599840861_2dea3dff3f.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and separately to the one the service holds,
     * since the two can be different objects. The mode is stored by enum name under PLAYLIST_MODE,
     * which getShuffleMode reads back with valueOf; commit writes synchronously. The options menu
     * passes a null message, so no toast appears there.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playlistShuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistShuffleMode;
        }
        Playlist playlistCopy = null;
        if (this.audioService != null) {
            playlistCopy = this.audioService.getPlaylist();
        }
        if (playlistCopy != null) {
            playlistCopy.shuffleMode = playlistShuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistShuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Works like setShuffleMode, but the service is told through setRepeatMode rather than a field
     * on its playlist, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Both buttons share one click listener, which must tell them apart by its which argument; the
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown: pause only when the caller reports playing and the
     * service is playing this activity's playlist. The buttons are looked up on first use and
     * cached in their fields.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(b2 ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(b2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service maps the name to a path and the file system is asked whether it exists.
     */
    private boolean isCachedFileExisting(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri other than the one in lastBadHtml; a null uri counts as not new.
     * onPrepareDialog uses it to skip fetching a stream that already failed and to show empty info
     * instead.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app may not yet change system settings. Confirming opens
     * the system screen for this package with request code 50; onActivityResult then checks the
     * grant and resumes requestRingtoneAccess with the stored code and track index.
     */
    private void requestWriteSettingsAccess(final int permissionCode, final int trackIndex) {
        this.pendingPermissionRequest = permissionCode;
        this.pendingRingtoneType = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        Shoutcastradio_1599840861_2dea3dff3f.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Shoutcastradio_1599840861_2dea3dff3f.this.pendingPermissionRequest = PERMISSION_NONE;
                        Shoutcastradio_1599840861_2dea3dff3f.this.pendingRingtoneType = PERMISSION_NONE;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Shoutcastradio_1599840861_2dea3dff3f.this.pendingPermissionRequest = PERMISSION_NONE;
                Shoutcastradio_1599840861_2dea3dff3f.this.pendingRingtoneType = PERMISSION_NONE;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track
    private void setCurrentPlaylistFrom(final Playlist newPlaylist) {
        // Nothing happens until the service is bound and a new playlist exists. If the service
        // already holds a list that is neither the new one itself nor the same playlist, the
        // method returns before setPlaylist, so playback of that other list is left untouched.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds the new list itself, no index is carried over and only
                // the player state is copied. Otherwise the new list must match the service list,
                // and the track to select comes from what the service is playing.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list sits at index 2 and its item 2 equals the
                    // service's current item, so 2 is kept. If they differ, the current item is
                    // searched in the new list, first as an item and then by uri, so a track that
                    // moved to index 5 after a refresh yields 5; a missing track gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service even when the service already
                // holds the new list itself.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all, so a fresh service receives
            // the loaded list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given: the text color of the themed toolbar context is used,
     * and if the theme has no toolbar theme the previous primaryColor stays. The accent color
     * comes from the same theme with the primary color as fallback. Play, pause and stop icons are
     * tinted with SRC_IN, which keeps their shape and replaces their color; title and time text
     * take the primary color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.accentColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        final TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        final ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order, each ending with a long toast: external storage mounted, a playlist
     * present, a valid index with an item, not a live stream, and, for TYPE_RINGTONE only, a
     * device with telephony. Notification and alarm sounds skip the telephony check.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist's folder and the RingtoneManager type go to
        // SetRingtoneService. Its outcome comes back as RINGTONE_SET or ERROR to ringtoneReceiver.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * The time view is looked up on first use and cached; if the layout has none, the text is
     * dropped.
     */
    private void setCurrentTimeText(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    /**
     * The playlist's current index moves even when playback does not start. Playback needs an
     * adapter row at that index and a service reference; the service gets this playlist and a play
     * intent carrying TRACK_INDEX. trackTitleView is cleared so updateNowPlaying, which sets the
     * title only while that view is null, reloads the now-playing text. If not yet bound, the
     * method binds and leaves updateNowPlaying to onServiceConnected.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }

    /**
     * statusText is kept beside the view text so it can be saved in the bundle and compared when
     * playback stops.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three constants.
     */
    private String getRingtoneTypeName(final int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    private static String logAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist by the PlaylistManager. The base list is built with
     * the asset folder, automatic expansion, the stored shuffle mode, repeat off and the class
     * name as id, the same id onCreate uses; the resource array ids describe the tracks, and
     * SAVE_AFTER_EXPANDING asks for the result in the JSON file that startPlaylistLoad reads. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.assetPath = "Shoutcastradio_1599840861_2dea3dff3f/radio_playlist_54";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // the playlist is too big to send in an Intent, so it is handed over statically
        Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840861_2dea3dff3f_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840861_2dea3dff3f_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840861_2dea3dff3f_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840861_2dea3dff3f_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840861_2dea3dff3f_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * The first call creates the adapter, with this activity as its click and context-menu
     * listener and this screen's row layout; later calls only swap in the current playlist. The
     * saved scroll position is then restored, and a pending auto-play request is handled once both
     * playlist and service exist.
     */
    private void refreshTrackList() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1599840861_2dea3dff3f));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameAsList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Same rule as onServiceConnected: play only when the service is stopped or paused
                // on another list, and consume the request either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsList)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoExpandPending) {
                    return;
                }
                boolean sameAsList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsList)) {
                    this.playTrackAt(0);
                }
            }
            this.autoExpandPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat preferences, mode 0 being MODE_PRIVATE; the list position uses
     * getPreferences instead, a file kept per activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", 0);
    }

    /**
     * Precedence: the stored PLAYLIST_MODE name, then the activity's playlist, then the service,
     * then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistShuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistShuffleMode == null) {
            if (this.playlist != null) {
                playlistShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistShuffleMode = this.audioService.getShuffleMode();
            } else {
                playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistShuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListState, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current index. Runs on every pause and before a refresh.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time visible, because stopping mid-cycle could leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Central guard: the receivers and the play and pause display react only while the service
     * holds the same playlist as this activity, as judged by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no telephony,
     * which blocks setting a ringtone but not a notification or alarm sound.
     */
    private boolean isTelephonyAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, shared storage present with read and
     * write access.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows it as a progress indicator.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            // start once the menu item exists
            pending = true;
        }
        this.progressRunning = pending;
    }

    /**
     * Also clears the deferred flag, so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Does nothing unless the service holds this playlist. With a track loaded it sets the title,
     * only while trackTitleView is null, and the elapsed time, and starts the one-second progress
     * loop when playing; without a track it shows "0:00". The buttons follow the service's playing
     * flag.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * As in expandPlaylist, the list goes through the manager's static slot, which is filled
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840861_2dea3dff3f_playlist.json");
        Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; any other one starts that track through playTrackAt.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrackAt(n);
        logAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries use the group id as the action code and the item id as the track index, both read
     * back in onContextItemSelected. Group 6 is track info and 4 is share; groups 1 to 3 are the
     * sound types, with the ringtone also needing telephony. An index outside the playlist leaves
     * the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.isTelephonyAvailable()) {
                contextMenu.add(PERMISSION_RINGTONE, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(PERMISSION_NOTIFICATION, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(PERMISSION_ALARM, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1599840861_2dea3dff3f_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAccess. The
     * result code is not used; the permission itself is checked again, and if granted with a
     * request pending the ringtone flow resumes, otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != PERMISSION_NONE && this.pendingRingtoneType != PERMISSION_NONE) {
                    this.requestRingtoneAccess(this.pendingPermissionRequest, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionRequest = PERMISSION_NONE;
                this.pendingRingtoneType = PERMISSION_NONE;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null views are ignored. Play hands this playlist to the service and starts at its current
     * index, 0 without a playlist; pause and stop only send the service's actions.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist; otherwise
            // only the local current index moves and the rows are redrawn, with a toast when no
            // playlist exists.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads getShuffleMode, so the stored preference, not only the playlist
            // field, decides the present state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist or a null mode counts
            // as OFF, so the first press turns on single-track repeat.
            final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An item id of -1 is not a track entry and goes to the superclass; otherwise the group id
     * picks the action and the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // The item is remembered before showDialog(3), because onPrepareDialog for that dialog
        // reads pendingTrackItem to start the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // For each sound type, a device still lacking the write-settings grant goes through
            // the confirmation and settings screen first; otherwise the storage permission step
            // follows.
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneAccess(PERMISSION_RINGTONE, itemId);
                    } else {
                        this.requestWriteSettingsAccess(PERMISSION_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneAccess(PERMISSION_NOTIFICATION, itemId);
                    } else {
                        this.requestWriteSettingsAccess(PERMISSION_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtoneAccess(PERMISSION_ALARM, itemId);
                    } else {
                        this.requestWriteSettingsAccess(PERMISSION_ALARM, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String nowPlayingText = this.getNowPlayingText(item);
                            // If the built text is empty, the station name at index defaultColor
                            // is shared instead.
                            final String s = (nowPlayingText.length() == 0) ? this.getString(R.string.listening_to, StationNames.getName(this, this.defaultColor)) : nowPlayingText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Download then play: a PLAY intent with this track, playlist id and title
                        // is wrapped in a PendingIntent handed to the download. Each PendingIntent
                        // gets its own code from RequestCodes.next(), because PendingIntents whose
                        // intents differ only in extras are otherwise matched as the same one and
                        // share their extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }
                        final Intent loadIntent = Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599840861_2dea3dff3f_playlist.json");
                        // Adds a second PendingIntent that would run the manager's load of this
                        // playlist file.
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            logAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only, with autoplay off; live streams and items that are not
                // downloadable are skipped.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(itemId);
                logAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only while the service holds this playlist and the index is
                // valid.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isValidIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Resets the playback position: on the playing list both the service position and
                // the cached progress go to 0, on another list only the cached progress. Rows are
                // redrawn only when something changed.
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
                        final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file, directly through the bound service or with a DELETE
                // intent when unbound.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen: the control bar is inflated from radio_controls, the buttons and the
     * RecyclerView are wired, saved state is restored, and the playlist is either built on the
     * spot or requested from the PlaylistManager. Binding the services waits for onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1599840861_2dea3dff3f_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // defaultColor stays -1 until first computed here; it is later passed to
        // StationNames.getName for the share text.
        if (this.defaultColor == -1) {
            this.defaultColor = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo;
        // A restored pendingTrackItem means a fetch was still open, so gettingTrackInfo becomes
        // true and a playlist load started below asks for a max age of 0.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoExpandPending = false;
        // If the manager is already loading or expanding, no second job starts and its result is
        // left to the receiver registered in onStart. Otherwise an expandable playlist is loaded
        // from the saved file, while a plain one is built from the resource arrays at once and
        // shown.
        if (!Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840861_2dea3dff3f_track_types, R.array.Shoutcastradio_1599840861_2dea3dff3f_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.startPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
                ex.assetPath = "Shoutcastradio_1599840861_2dea3dff3f/radio_playlist_54";
                final Playlist.PlaylistExpander withResources = ex.fromResources(this, R.array.Shoutcastradio_1599840861_2dea3dff3f_track_files, R.array.Shoutcastradio_1599840861_2dea3dff3f_track_titles, R.array.Shoutcastradio_1599840861_2dea3dff3f_track_descriptions, R.array.Shoutcastradio_1599840861_2dea3dff3f_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // already restored from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840861_2dea3dff3f_track_types, R.array.Shoutcastradio_1599840861_2dea3dff3f_track_files);
            }
            // A running expansion shows the refresh animation, deferred until the menu exists.
            if (Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Tints the controls from the theme until onToolbarSwatchReady supplies colors.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Clearing showingTrackInfo on OK or cancel keeps the dialog from being
                        // restored after recreation.
                        Shoutcastradio_1599840861_2dea3dff3f.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Shoutcastradio_1599840861_2dea3dff3f.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch task, forgets the
                        // pending item and discards the dialog, so a later request starts fresh.
                        if (Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoTask != null) {
                            Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoTask = null;
                            Shoutcastradio_1599840861_2dea3dff3f.this.pendingTrackItem = null;
                            Shoutcastradio_1599840861_2dea3dff3f.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(n);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; its reference is kept for the
        // progress indicator, and a start deferred by startRefreshProgress runs now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.startRefreshProgress();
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
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        // The playlist receiver can still be registered here, because onStop keeps it while no
        // playlist has arrived; this is where it is released last.
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, so refreshTrackList can return to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                logAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text comes from the service when it has a track: listening_to around its
                // now-playing text unless that text is the no_track string, plus a space and the
                // uri for remote items. Without a service track the playlist's current item is
                // used, and with no text at all the default station name.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, StationNames.getName(this, this.defaultColor)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Returns false after changing the mode, so the superclass also receives these items.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Storing the list position on each pause lets restoreListPosition bring it back after the
        // next refresh or recreation.
        this.saveListState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // For dialog 2 each section, artist, album, year, stream statistics and description, has a
        // heading, a rule line and a text view; a null or empty field hides all three, otherwise
        // they are shown with the text. Views that cannot be found are skipped.
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows R.string.track_has_no_title.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out, and
                            // the offset is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Shoutcastradio_1599840861_2dea3dff3f.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        } else if (n == 3) {
            // For dialog 3 the fetch starts here, by item kind: a live stream uses StreamInfoTask
            // unless its uri failed before, an asset uses AssetInfoTask on the opened file
            // descriptor, and anything else uses RemoteInfoTask on the uri. Each task is kept in
            // trackInfoTask so the cancel listener and onDestroy can stop it.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        final StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(final TrackInfo2 trackInfo) {
                                Shoutcastradio_1599840861_2dea3dff3f.this.showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // The failed uri is remembered, so the next request for it skips
                                // the fetch and shows empty info.
                                Shoutcastradio_1599840861_2dea3dff3f.this.lastBadHtml = url;
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream that failed before shows the dialog at once with only the item's
                    // title and description.
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = item;
                final TrackInfoCallback infoTaskListener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        new Shoutcastradio_1599840861_2dea3dff3f$ShowTrackInfoCallback(Shoutcastradio_1599840861_2dea3dff3f.this, item).onTrackInfo(trackInfo);
                    }
                };
                // Assets are opened under the playlist's folder when one is set. For example,
                // folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or null folder uses
                // the uri alone.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(infoTaskListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        final String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        final String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // If the asset cannot be opened, the pending state is cleared and empty
                        // info is shown, posted like a normal result.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Shoutcastradio_1599840861_2dea3dff3f.this.showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoTaskListener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed and a general error is shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Shoutcastradio_1599840861_2dea3dff3f.this.removeDialog(3);
                        Toast.makeText(Shoutcastradio_1599840861_2dea3dff3f.this, R.string.error_general, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestRingtoneAccess; 0 in grantResults is PERMISSION_GRANTED, and
     * an empty array does nothing. The pending pair is cleared in every case, so after a denial
     * the user must pick the menu entry again.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] permissions, final int[] grantResults) {
        switch (n) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(n, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = PERMISSION_NONE;
        this.pendingRingtoneType = PERMISSION_NONE;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-backed playlist is renewed on return: EXPANDED status starts a fresh
        // expansion and SAVED a load with a one-day max age; other statuses change nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Everything written here is read back in onCreate; the dialog's scroll offset is taken
        // from the live view only while the dialog is showing.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binds the audio service unless it is bound or a bind was already requested. The cache
        // service is bound on every start and unbound in onStop only if it had connected.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered once here and unregistered and nulled in onStop (the playlist
        // receiver once a playlist is set), so the null checks keep registrations paired.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Runs with whatever audioService reference is held at this point; onServiceConnected
        // repeats it once the new binding is made.
        this.updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the stored playlist once loaded, unless the manager is saving or expanding it.
        if (this.playlistExpandable && this.playlist != null && !Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // A running cache sync is cancelled; its loops check isCancelled on each item and
        // onPostExecute then skips the redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Resetting both flags lets the next onStart bind again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        // While the playlist is still loading, the receiver stays registered so the result is not missed.
        if (this.playlistReceiver != null && this.playlist != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached title view and seek bar makes the next updateNowPlaying look them up
        // again and reload the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // -1 means no swatch, which keeps the control bar background; the text color is passed on
        // in any case, where -1 again selects the theme's color.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // This layout must provide the recycler id, which onCreate uses without a null check,
        // along with the music_controls stub and contentAdLayout.
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED install the list from the manager's static
     * slot with repeat forced off and the stored shuffle mode, hand it to the service and redraw;
     * only LOADED saves it again, since expansion was asked to save itself. NOT_LOADED falls back
     * to a full expansion, and an ERROR with status ERROR_EXPANDING ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAs = true;
                // && binds tighter than ||: sameAs is false when the service is unbound or holds a
                // different non-null playlist, and true when it holds none or the same one. It is
                // judged against the old playlist, before the field is replaced.
                if (Shoutcastradio_1599840861_2dea3dff3f.this.audioService == null
                        || Shoutcastradio_1599840861_2dea3dff3f.this.audioService.getPlaylist() != null
                        && !Shoutcastradio_1599840861_2dea3dff3f.this.audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1599840861_2dea3dff3f.this.playlist)) {
                    sameAs = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599840861_2dea3dff3f.this.getShuffleMode();
                final Playlist currentPlaylist = Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Shoutcastradio_1599840861_2dea3dff3f.this.playlist = currentPlaylist;
                    Shoutcastradio_1599840861_2dea3dff3f.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599840861_2dea3dff3f.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1599840861_2dea3dff3f.this.setCurrentPlaylistFrom(Shoutcastradio_1599840861_2dea3dff3f.this.playlist);
                    Shoutcastradio_1599840861_2dea3dff3f.this.refreshTrackList();
                    Shoutcastradio_1599840861_2dea3dff3f.this.savePlaylist();
                    // When the service already followed this playlist, it is given the new object
                    // again after the reconcile in setCurrentPlaylistFrom.
                    if (sameAs) {
                        Shoutcastradio_1599840861_2dea3dff3f.this.audioService.setPlaylist(Shoutcastradio_1599840861_2dea3dff3f.this.playlist);
                        Shoutcastradio_1599840861_2dea3dff3f.this.audioService.playerType = 3;
                    }
                    Shoutcastradio_1599840861_2dea3dff3f.this.updateNowPlaying();
                    if (Shoutcastradio_1599840861_2dea3dff3f.this.audioService != null
                            && Shoutcastradio_1599840861_2dea3dff3f.this.isPlayingCurrentPlaylist()
                            && Shoutcastradio_1599840861_2dea3dff3f.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1599840861_2dea3dff3f.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Shoutcastradio_1599840861_2dea3dff3f.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAs = true;
                if (Shoutcastradio_1599840861_2dea3dff3f.this.audioService == null
                        || Shoutcastradio_1599840861_2dea3dff3f.this.audioService.getPlaylist() != null
                        && !Shoutcastradio_1599840861_2dea3dff3f.this.audioService.getPlaylist().isSamePlaylist(Shoutcastradio_1599840861_2dea3dff3f.this.playlist)) {
                    sameAs = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599840861_2dea3dff3f.this.getShuffleMode();
                final Playlist currentPlaylist = Shoutcastradio_1599840861_2dea3dff3f_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Shoutcastradio_1599840861_2dea3dff3f.this.playlist = currentPlaylist;
                    Shoutcastradio_1599840861_2dea3dff3f.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599840861_2dea3dff3f.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1599840861_2dea3dff3f.this.setCurrentPlaylistFrom(Shoutcastradio_1599840861_2dea3dff3f.this.playlist);
                    Shoutcastradio_1599840861_2dea3dff3f.this.refreshTrackList();
                    if (sameAs) {
                        Shoutcastradio_1599840861_2dea3dff3f.this.audioService.setPlaylist(Shoutcastradio_1599840861_2dea3dff3f.this.playlist);
                        Shoutcastradio_1599840861_2dea3dff3f.this.audioService.playerType = 3;
                    }
                }
                Shoutcastradio_1599840861_2dea3dff3f.this.stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226678.Shoutcastradio_1599840861_2dea3dff3f.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The status name must match a PlaylistStatus constant, or valueOf throws.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Shoutcastradio_1599840861_2dea3dff3f.this.stopRefreshProgress();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Translates playback broadcasts into the controls, ignoring them all unless the service holds
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Shoutcastradio_1599840861_2dea3dff3f.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and stop the blinking; Stopped and Paused show
                // play, Paused starting the blink and Stopped resetting progress and clearing the
                // title unless it reads no_track. Rows are redrawn after any state change so they
                // reflect the new state.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (Shoutcastradio_1599840861_2dea3dff3f.this.audioService != null) {
                            Shoutcastradio_1599840861_2dea3dff3f.this.setTrackTitle(Shoutcastradio_1599840861_2dea3dff3f.this.audioService.getNowPlayingText());
                        }
                        Shoutcastradio_1599840861_2dea3dff3f.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1599840861_2dea3dff3f.this.stopBlinking();
                        if (Shoutcastradio_1599840861_2dea3dff3f.this.seekBar != null) {
                            Shoutcastradio_1599840861_2dea3dff3f.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1599840861_2dea3dff3f.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Shoutcastradio_1599840861_2dea3dff3f.this.resetProgress();
                        Shoutcastradio_1599840861_2dea3dff3f.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1599840861_2dea3dff3f.this.stopBlinking();
                        if (Shoutcastradio_1599840861_2dea3dff3f.this.statusText != null
                                && !Shoutcastradio_1599840861_2dea3dff3f.this.statusText.equals(Shoutcastradio_1599840861_2dea3dff3f.this.getString(R.string.no_track))) {
                            Shoutcastradio_1599840861_2dea3dff3f.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Shoutcastradio_1599840861_2dea3dff3f.this.updateNowPlaying();
                        Shoutcastradio_1599840861_2dea3dff3f.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1599840861_2dea3dff3f.this.stopBlinking();
                        break;
                    case Paused:
                        Shoutcastradio_1599840861_2dea3dff3f.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1599840861_2dea3dff3f.this.startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Shoutcastradio_1599840861_2dea3dff3f.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (Shoutcastradio_1599840861_2dea3dff3f.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1599840861_2dea3dff3f.this.seekBar.setProgress(position);
                    Shoutcastradio_1599840861_2dea3dff3f.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                Shoutcastradio_1599840861_2dea3dff3f.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While stopped, a new text is blanked
                // unless the title already reads no_track, matching the Stopped case above.
                if (text != null && text.length() != 0) {
                    if (Shoutcastradio_1599840861_2dea3dff3f.this.audioService != null
                            && Shoutcastradio_1599840861_2dea3dff3f.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Shoutcastradio_1599840861_2dea3dff3f.this.statusText != null
                            && !Shoutcastradio_1599840861_2dea3dff3f.this.statusText.equals(Shoutcastradio_1599840861_2dea3dff3f.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Shoutcastradio_1599840861_2dea3dff3f.this.getString(R.string.no_track);
                }
                Shoutcastradio_1599840861_2dea3dff3f.this.setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED needs no action here.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Shoutcastradio_1599840861_2dea3dff3f.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; every read of playlist and services goes
         * through it.
         */
        Shoutcastradio_1599840861_2dea3dff3f activity;

        /**
         * Runs on the AsyncTask worker thread. With the audio service bound it checks files and
         * also aligns play states with the player; without it only files are checked. The result
         * tells whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean sameAs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with an empty item,
                    // so no row counts as the current track.
                    final AudioItem currentItem = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A complete entry whose file is gone, or whose caching is
                                // disabled, is marked incomplete; a DOWNLOADED entry not yet
                                // complete becomes complete if its file exists and caching is on,
                                // else returns to NONE.
                                if (cacheItem.complete) {
                                    if (!(cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not live streams are started. An entry still marked PLAYING or
                                // STREAMING that is not the service's current track becomes
                                // STOPPED: row 3 left at PLAYING while the service plays row 5
                                // turns STOPPED, and row 5 is set below.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameTrack)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, depending
                            // on isStreaming, PAUSED while paused, and is left unchanged
                            // otherwise.
                            if (sameAs && sameTrack) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; the continue statements skip
                    // entries that need no change, so changed is set only after an update.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean) o;
            // Redraws only when something changed and the task was not cancelled.
            if (!this.isCancelled() && result && this.activity.playlistView != null) {
                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
