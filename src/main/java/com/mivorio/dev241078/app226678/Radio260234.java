/*
 * Runs a screen that lists the tracks of a radio playlist and controls their playback through a
 * bound AudioService, while a bound AudioCacheService tracks download and cache state per track.
 * onCreate either builds the playlist at once from four resource arrays, or asks
 * Radio260234_PlaylistManager to load a saved JSON copy or expand the resources. Results come back
 * as local broadcasts to PlaylistManagerReceiver, which installs the playlist, syncs it with the
 * audio service and redraws the list. onStart binds both services and registers three receivers,
 * and onStop undoes this. Player broadcasts, row taps, context-menu actions and dialogs all read
 * and write the same fields: playlist, audioService, cacheService and the pending permission and
 * track-info state.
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
 * Listens for clicks on its own transport buttons, and for row taps and row context-menu requests
 * from the PlaylistAdapter it creates in updateTrackList.
 */
public class Radio260234 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Id passed to showDialog, onCreateDialog and onPrepareDialog for the dialog that shows the
     * fetched track details; showTrackInfo and the asset-failure path open it once the lookup
     * state is filled in.
     */
    final static int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Id of the indeterminate progress dialog shown while track details are fetched; preparing it
     * is what starts the lookup task, and cancelling it stops the task.
     */
    final static int GETTING_TRACK_INFO_DIALOG_ID = 3;
    // used to start asynchronous task to expand playlist and update UI
    private final static int REFRESH_MENU_ITEM_ID = R.id.refresh;
    /**
     * Menu id whose handler in onOptionsItemSelected only shows a "no current track" toast.
     */
    private final static int GOTO_CURRENT_TRACK_MENU_ITEM_ID = R.id.goto_current_track;

    /*
     * checks whether the parent activity can be reached
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate before onStart runs, so that it can register the audio, ringtone and
     * playlist receivers; onStop and onDestroy use the same instance to unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. It is null until the resource build in onCreate or a
     * LOADED/EXPANDED broadcast supplies it, and can be replaced by the service's own instance
     * when both describe the same playlist, so null checks guard most uses.
     */
    private Playlist playlist;
    /*
     * widgets in music control
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Background color taken from onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate sets it to StationNames.getDefaultIndex; the share actions pass it
     * to StationNames.getName to build fallback text when no track text is available.
     */
    int accentColor = -1;
    /*
     * colors of the music control icons and text
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so that
     * onSaveInstanceState can store it and onCreate can show it again; the stop and now-playing
     * handlers compare it against the no_track string.
     */
    private String statusText;
    // track that requires permission to be set as a sound
    private int pendingPermissionCode = -1;
    /**
     * Playlist position paired with pendingPermissionCode while a permission or write-settings
     * request is in flight. Both are -1 when nothing is pending. The codes 1, 2 and 3 stand for
     * ringtone, notification and alarm sound in every handler that reads them.
     */
    private int pendingItemIndex = -1;

    /**
     * True between onServiceConnected of cacheConnection and the unbind in onStop or a disconnect;
     * onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Cache service obtained from the binder. CacheSyncTask reads it on a background thread, and
     * the context-menu cache actions fall back to startService intents while it is null.
     */
    private AudioCacheService cacheService;
    private CacheConnection cacheCallback;
    /**
     * Running cache reconciliation task. It is started on each cache bind and cancelled in onStop
     * before the services are unbound.
     */
    private CacheSyncTask cacheTask;

    /**
     * Overwritten from PodcastPreferences at every onStart; the intents and service fields in this
     * class set player type 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /*
     * toast is used to show informational messages to user
     */
    private Toast toast = null;

    /**
     * Inflated once in onCreateDialog for TRACK_INFO_DIALOG_ID and kept, so that onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog applies it after layout; new lookups reset it to 0.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo* strings hold exactly what the info dialog displays. They are written before
     * showDialog, saved in onSaveInstanceState and read back in onCreate, so a reopened dialog
     * after recreation shows the same content without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose details are being fetched, or null when no lookup is running.
     * onSaveInstanceState stores it as a Parcelable, and onCreate treats a restored value as a
     * dialog to bring back.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup task currently running. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared by isNewBadHtml to decide whether a live-stream lookup should run; it is
     * restored from instance state and is volatile so that a write on one thread is seen by reads
     * on another.
     */
    volatile String lastBadHtml;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBound reflects an active audio connection, and bindRequested stops onStart from
     * binding twice while a bind is still on its way; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; ringtone, notification and alarm start disabled and share
     * starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the action bar or
     * removed.
     */
    private boolean shareMenuEnabled = true;
    /*
     * set when the playlist resources have tracks that need expanding
     */
    private boolean playlistExpandable;
    /*
     * start playing the first track once the playlist is ready
     */
    private boolean autoPlayFirst;
    // set while the activity is being recreated for a configuration change
    private boolean retainingConfig;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Starts a full rebuild of the playlist. A fresh playlist is built from the asset path and
     * placed in the manager's static slot, then the manager service is started with the EXPAND
     * action and the resource array ids; the outcome arrives later as a PLAYLIST_EXPANDED or ERROR
     * broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio260234_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Radio260234/radio_playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Uses the stored shuffle choice so that a rebuilt playlist keeps the mode the user last
        // picked; repeat mode is reset to OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Must come before startService, because the service picks up the playlist from this
        // static slot rather than from the intent.
        Radio260234_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Radio260234_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio260234_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio260234_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio260234_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio260234_playlist.json");
        // Asks the manager to write the expanded result to the same JSON file that loadPlaylist
        // reads, so a later load can skip expanding.
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinning refresh action; when the options menu does not exist yet, it only
        // sets a flag that onCreateOptionsMenu acts on.
        startRefreshProgress();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the "material" key to decide whether
        // up-navigation to a parent screen is possible.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Produces "radio_event": "Radio" lower-cased is "radio", and "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio260234_activity_title);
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
     * Shows the current playlist and then applies any pending auto-play. The first call creates
     * the adapter; later calls only swap its playlist. The stored scroll index is reapplied after
     * each change, because replacing the data can move the list.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio260234));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play needs both the playlist and the bound service. When the service is not bound
        // yet, audioConnection performs the same pending-track check once it connects.
        if (playlist != null && audioService != null) {
            // start the track only if the player is stopped, or paused on another playlist
            if (pendingAutoPlayTrack >= 0) {
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameTrack)) {
                    playTrack(pendingAutoPlayTrack);
                }
                // Cleared even when the track was not started (for example, when this playlist is
                // already paused), so an AutoPlayTrack extra is acted on once at most.
                pendingAutoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameTrack)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here and leaves autoPlayFirst
                // unchanged.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Receives a lookup result, possibly on a background thread. It clears the running-lookup
     * state at once, then posts the UI work to the main-thread handler: it closes the progress
     * dialog, fills the trackInfo* fields from the item and result, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String shoutcastInfo;
                    // A null result and the shared TrackInfo2.empty() instance (compared by
                    // identity) both mean "no server data": the title is the item's own title and
                    // the stream section stays empty.
                    if (result == null || result == TrackInfo2.empty()) {
                        shoutcastInfo = "";
                        trackInfoTitle = item.title;
                    } else {
                        String NL = System.getProperty("line.separator");
                        // Appends the server's song title after a blank line; for example, the
                        // item title "Jazz One" and the song "Blue" give "Jazz One", two line
                        // separators, then "Blue". An empty song title leaves just the item title.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + NL + NL + result.getSongTitle() : item.title;
                        // Builds five lines joined by the platform line separator: status 0 reads
                        // as offline and any other value as online, followed by current/unique
                        // listeners, peak, maximum and bitrate.
                        shoutcastInfo = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + NL +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // updates the cache states of the playlist items in the background
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(). doInBackground reads this activity's playlist,
         * cacheService and audioService fields directly from the worker thread.
         */
        Radio260234 activity;

        @Override
        protected final Object doInBackground(Object[] p) {
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cs = activity.cacheService;
                }
                return false;
            }

            // With caching disabled, hasFile below is false for every item, so every entry marked
            // complete is demoted to incomplete.
            boolean keepCache = CachePrefs.isCacheEnabled();
            boolean allowOffline = CachePrefs.isAutoDownloadEnabled();
            boolean dirty = false;
            if (activity.audioService != null) {
                // When the service is playing another playlist, ai is the empty item, so no row
                // counts as the current track and every PLAYING or STREAMING mark in this list is
                // reset.
                boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem ai = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int cnt = activity.playlist.size();
                for (int i = 0; i < cnt && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrentTrack = item.isSameAs(ai);
                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        CacheItem.CacheState state;
                        // A complete entry whose file name is empty, or whose file no longer
                        // exists at the cache service path, is marked incomplete.
                        if (cacheItem.complete) {
                            boolean hasFile = keepCache &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!hasFile) {
                                activity.cacheService.setComplete(uri, false);
                                dirty = true;
                            }
                        } else {
                            // An entry still marked DOWNLOADED is settled one way or the other: it
                            // is promoted to complete when its file exists, and reset to NONE
                            // otherwise; both count as a change.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = keepCache &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (hasFile) {
                                    activity.cacheService.setComplete(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                        state = cacheItem.state;
                        // A QUEUED entry starts downloading only when auto-download is on and the
                        // track is downloadable and not a live stream. Otherwise, a PLAYING or
                        // STREAMING mark left on a track that is not the service's current one
                        // becomes STOPPED.
                        if (!allowOffline || state != CacheItem.CacheState.QUEUED) {
                            if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!match || !isCurrentTrack)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        } else {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.startDownload(item.uri);
                            }
                        }
                    }
                    // Only the row that is the service's current track, in the same playlist, goes
                    // on to receive the live playback state.
                    if (!match || !isCurrentTrack) {
                        continue;
                    }
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                        } else {
                            activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                        }
                    } else {
                        // A current track that is neither playing nor paused keeps whatever state
                        // it already has and does not count as a change.
                        if (!activity.audioService.isPaused()) {
                            continue;
                        }
                        activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                    }
                    dirty = true;
                }
            } else {
                // Without a bound audio service, only the file checks run; playback states are
                // left untouched because there is no player to compare against.
                int cnt = activity.playlist.size();
                for (int i = 0; i < cnt && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.complete) {
                            boolean hasFile = keepCache &&
                                    activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!hasFile) {
                                activity.cacheService.setComplete(uri, false);
                                dirty = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = keepCache &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (hasFile) {
                                    activity.cacheService.setComplete(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the whole list is redrawn only when the background pass changed
         * at least one cache entry and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            /*
             * if no item was updated, nothing to do
             */
            Boolean dirty = (Boolean)result;
            if (isCancelled() || !dirty) {
                return;
            }
            /*
             * update list.
             */
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Bound in every onStart. On connect, it takes the service from the binder, points it at the
     * shared cache file, merges this screen's own cache file into it, and only then starts a
     * CacheSyncTask, so the sync sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio260234_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio260234.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so onStop does not unbind again; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON copy, passing maxAgeMilis as the
     * MAX_AGE_MILLISECS extra. onCreate passes 86,400,000 ms (24 hours) or 0 while a track info
     * dialog is being restored; onRestart passes 86400000L. The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilis) {
        final Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.action.LOAD",
                null,
                this,
                Radio260234_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio260234_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilis);
        startService(intent);
    }

    /**
     * Track index from the starting intent's AutoPlayTrack extra, or -1. Whichever of
     * updateTrackList and audioConnection first has both a playlist and a service acts on it and
     * resets it.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * On connect, it stores the service, refreshes the controls and starts blinking if this
     * playlist is paused. When a playlist is already present, it also reconciles the playlist with
     * the service and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlinking();
                    }
                }
            }
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist p = audioService.getPlaylist();
            // A service with no playlist, or an empty one, receives this screen's playlist, so the
            // next play request has tracks to use.
            if (p == null || p.size() == 0) {
                /*
                 * service could have been started earlier without playlist ready
                 */
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(p)) {
                // When the service already holds an equal playlist, the screen adopts the
                // service's instance, so the current index and playback state shown in the rows
                // are the ones the player changes.
                playlist = p;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(p);
                }
            }
            // A pending track wins over autoPlayFirst. As in updateTrackList, it starts only if the
            // player is stopped, or paused on another playlist.
            if (pendingAutoPlayTrack >= 0) {
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Builds the share text "listening to" for one item. Non-empty album, artist and year go in
     * parentheses after the title, separated by commas. For example, title "Song", artist "Band"
     * and year "1999" give "Song (Band, 1999)". A remote item also gets a space and its URI. An
     * untitled item uses its URI alone, and a null item gives the template with an empty string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String nowPlayingText = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // build '<title> (<album>, <artist>, <year>)'
                if (hasAlbum || hasArtist || hasYear) {
                    String s = title + " (";
                    if (hasAlbum) {
                        s += album;

                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";

                    title = s;
                }
                if (ai.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += ai.uri;
                }
                nowPlayingText = title;
            } else {
                // use the URI of the item
                if (ai.uri != null && ai.uri.length() > 0) {
                    nowPlayingText = ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. When it is missing, the system request uses permissionId as its request code, so
     * onRequestPermissionsResult can map codes 1 to 3 back to ringtone, notification or alarm.
     * When it is already granted, setAsSound runs at once.
     */
    private void setSoundWithPermission(int permissionId, int position) {
        pendingPermissionCode = permissionId;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an explanation dialog comes first; only its
            // OK button sends the permission request, and Cancel, other buttons or back-cancel
            // drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio260234.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showMessageDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionId);
            }
        } else {
            // Codes 1, 2 and 3 select the ringtone, notification and alarm types. Any other code
            // sets nothing, but the pending state is still cleared below.
            switch (permissionId) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE names, read back by
     * getPlaylistMode and written by the two setters below.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the player (when bound) and to the shown playlist, stores its enum
     * name, and shows the toast only for non-empty text; menu callers pass null, so no toast
     * appears for them.
     */
    private void setRepeatMode(Playlist.RepeatMode playerRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(playerRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = playerRepeatMode;
        }
        // store it in shared preferences
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", playerRepeatMode.name());
                // commit() writes synchronously, so a getPlaylistMode or repeat read right after
                // sees the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the shown playlist and on the service's playlist, which may be a
     * separate instance, then stores the enum name so getPlaylistMode prefers it from now on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playerShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playerShuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playerShuffleMode;
        }
        // store it in shared preferences
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playerShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * On API 23 and later, changing system sounds needs the separate write-settings grant; earlier
     * versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request and explains why the write-settings grant is needed. OK opens the system
     * screen for this package with request code 50, and onActivityResult resumes from there; every
     * other outcome clears the pending request.
     */
    private void requestWriteSettings(int permissionId, int position) {
        pendingPermissionCode = permissionId;
        pendingItemIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        };

        showMessageDialog(message, listener, cancelListener);
    }

    /**
     * Reuses one Toast instance, so quick repeated toggles replace the visible text instead of
     * queueing several toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * -1 means no color was given, so the toolbar theme's primary text color is used when the
     * theme defines one. The secondary color is the theme's accent color, or else the resulting
     * primary color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            // see if parent has theme color
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // From here, color equals primaryColor. When -1 was given and no toolbar theme exists,
        // primaryColor keeps its previous value, which is the field default on the first call.
        color = primaryColor;
        secondaryColor = color;

        // secondaryColor becomes the toolbar theme's accent (falling back to the primary color)
        // and is stored; the views below are tinted with primaryColor.
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), color);
        }

        // Tints the play, pause and stop icons with SRC_IN, so only their shapes take the color,
        // and colors the title and time text; views that are not in the layout are skipped.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the shuffle mode in this order: stored preference, shown playlist, service, then
     * SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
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

    // keys for the saved list position and player state
    final private static String LIST_INDEX_KEY = "listIndex";

    final private static String PLAYER_STATE_KEY = "playerState";
    final private static String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Scrolls to the first-visible index saved by saveScrollState in this activity's own
     * preferences, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. When none is fully visible,
     * findFirstCompletelyVisibleItemPosition gives -1 and 0 is stored instead. The playlist's
     * playback state name and current index are saved alongside.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keys of the instance-state Bundle written in onSaveInstanceState and read in onCreate; each
     * must stay identical on both sides.
     */
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private final static String LAST_BAD_7HTML_KEY = "LastBad7Html";
    private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String STATUS_TEXT_KEY = "StatusText";
    /**
     * True while the track info dialog is open; cleared by its OK button and by cancel. onCreate
     * uses it to request a load with maximum age 0.
     */
    boolean showingTrackInfo;
    /*
     * widget for rotating refresh icon
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady means a spin was requested before the menu existed; needRefreshAction
     * keeps the refresh item in the menu. Both are saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as a device
     * without calls.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; setAsSound refuses to continue
     * otherwise.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view, which shows the spinning progress. When the menu is
     * not built yet, the request is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        boolean startLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the refresh action view, if present, and drops any deferred start, so a menu built
     * later does not spin.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A negative position means no valid row was tapped and is ignored; other positions go
     * straight to playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, and its group id says the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. The ringtone
     * entry also needs a phone-capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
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
    }

    /**
     * Routes a context-menu choice by group id, using the item id as the playlist position. Item
     * id -1 and unknown groups go to the superclass; the handled groups return true even when
     * their guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only stores the chosen item and opens the progress dialog; the lookup itself starts in
        // onPrepareDialog for GETTING_TRACK_INFO_DIALOG_ID.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackInfoItem = selected;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound group passes two gates in turn: the write-settings grant
            // (requestWriteSettings, resumed in onActivityResult), then the storage grant inside
            // setSoundWithPermission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String nowPlayingText = buildNowPlayingText(selected);
                            if (nowPlayingText.length() == 0) {
                                // Falls back to the station name selected by accentColor when the
                                // built text is empty.
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

            // Download-then-play: a PLAY intent for AudioService, naming this track, playlist id
            // and manager prefix, is wrapped in a PendingIntent. A second PendingIntent lets the
            // service reload the saved playlist itself. Both go with the download request, to the
            // bound cache service or through a DOWNLOAD intent.
            case 11:
                // download the track and play it when done
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next. Android
                        // ignores extras when matching PendingIntents, so a shared code could make
                        // this one resolve to an older one with different extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio260234_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio260234_PlaylistManager.createLoadIntent(this, "Radio260234_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without autoplay, directly through the bound cache service or through a
            // DOWNLOAD intent when it is not bound; live streams and non-downloadable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.startDownload(selected.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop (group 17) act only when the chosen row is the service's current
            // track in the same playlist, so a menu on another row cannot stop the player.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    // The track that is playing is also taken back to its start in the player.
                    // Any track gets its cached position reset to 0 when the cache service is
                    // bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        removed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        removed = true;
                    }
                    // The cached progress shown in every row may have changed, so the whole list
                    // is redrawn.
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly when the service is bound, otherwise through a
            // DELETE intent to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(selected.uri);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. When the grant now exists and a request
        // is pending, the flow continues to the storage check; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the permissionId values used in setSoundWithPermission. An empty
     * grantResults, as from an interrupted request, counts as a denial. Pending state is cleared
     * after every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Builds the screen in order: controls stub, buttons, list, saved dialog state, auto-play
     * request, then the playlist source. A busy manager is left to report by broadcast; an
     * expandable playlist is loaded from its saved copy; otherwise the playlist is built here at
     * once. Ads, rotation and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio260234_activity_title);

        // Replaces the stub with the radio_controls layout; the play, pause and stop buttons only
        // exist after this inflation, so they are looked up afterwards.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            // keep the id of the inflated layout
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // The recycler view must be in audio_main; a missing view would fail here with a
        // NullPointerException.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        // Becomes true when the dialog was open, or a lookup was running, at save time; either
        // case makes the playlist load use maximum age 0.
        boolean restoreTrackInfoDialog = false;
        /* get info from savedInstanceState */
        if (savedInstanceState != null) {
            restoreTrackInfoDialog = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoreTrackInfoDialog;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);

            AudioItem getTrackInfoFor = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            pendingTrackInfoItem = getTrackInfoFor;
            if (getTrackInfoFor != null) {
                restoreTrackInfoDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);

            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY, false);
        }

        /*
         * the starting intent may ask to auto-play a track
         */
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track is to be auto-played.
            int autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            pendingAutoPlayTrack = autoPlayTrackIndex;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is not loading or expanding, this screen chooses the source. When it
        // is busy, the result reaches playlistReceiver, which onStart registers.
        if (!Radio260234_PlaylistManager.isLoadingOrExpanding(this)) {
            /*
             * check playlistTypes resource for any URL tracks. If found, refresh playlist and expand/merge/save
             */
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio260234_track_types, R.array.Radio260234_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the same age limit onRestart passes.
                long timeout = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoreTrackInfoDialog) {
                    timeout = 0;
                }
                loadPlaylist(timeout);
            } else {
                // Without expandable entries, the playlist is built synchronously from the files,
                // titles, descriptions and types arrays, with the stored shuffle mode and repeat
                // OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Radio260234/radio_playlist_2";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio260234_track_files,
                        R.array.Radio260234_track_titles,
                        R.array.Radio260234_track_descriptions,
                        R.array.Radio260234_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                updateTrackList();
            }
        } else {
            // Only a fresh start recomputes the expandable flags; after recreation the values
            // restored from the Bundle are kept. An expansion already running restarts the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio260234_track_types, R.array.Radio260234_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio260234_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        /*
         * volume keys control the music stream
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        /*
         * load the banner ad
         */
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        /*
         * remember the current display rotation
         */
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the current rotation as the starting value of lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts from theme colors (-1); onToolbarSwatchReady later reapplies with the toolbar's
        // actual colors.
        applyThemeColor(-1);
    }

    // keep track of last rotation
    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        titleBlinker.stop();
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    // update song info
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        // A missing or empty title shows the track_has_no_title text instead.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    String artistString = trackInfoArtist;
                    if (artistString != null && artistString.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(artistString);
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    String albumString = trackInfoAlbum;
                    if (albumString != null && albumString.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(albumString);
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    String yearString = trackInfoYear;
                    if (yearString != null && yearString.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(yearString);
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
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcastString = trackInfoShoutcast;
                    if (shoutcastString != null && shoutcastString.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(shoutcastString);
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    String descriptionString = trackInfoDescription;
                    if (descriptionString != null && descriptionString.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(descriptionString);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so that the scroll runs after the new description text
                                // has been laid out; scrolling earlier could be clamped to the old
                                // content height.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                // Preparing the progress dialog starts the lookup for pendingTrackInfoItem. With
                // no item, as when nothing was restored, the dialog removes itself through a post,
                // after this prepare call has returned.
                final AudioItem item = pendingTrackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                    break;
                }
                // Live streams use a stream-status lookup only when isNewBadHtml accepts their
                // URI; otherwise the info dialog opens at once with the empty result, showing just
                // title and description.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        // special case for radio stream
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultListener streamCallback = new Radio260234$ShowTrackInfoResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        trackInfoTask = streamInfoTask;
                        String uri = item.uri;
                        streamInfoTask.execute(uri);
                    } else {
                        // skip the lookup and just display basic information
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    break;
                }
                pendingTrackInfoItem = item;
                // Other items read tags either from a bundled asset file descriptor
                // (AssetInfoTask) or from the remote URI (RemoteInfoTask); both report to the same
                // callback.
                TrackInfoCallback infoCallback = new Radio260234$ShowTrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A non-empty playlist folder is prefixed to the asset path; for example,
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        assetTask.execute(getAssets().openFd(uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    // show file name without path and extension
                                    String uri = item.uri;
                                    int index = uri.lastIndexOf("/");
                                    if (index != -1) {
                                        uri = uri.substring(index + 1);
                                    }
                                    index = uri.lastIndexOf(".");
                                    if (index != -1) {
                                        uri = uri.substring(0, index);
                                    }
                                    trackInfoTitle = uri;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }

                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                    trackInfoTask = remoteTask;
                    String uri = item.uri;
                    remoteTask.execute(uri);
                }
                break;
        }
    }

    /**
     * True for a non-null URL different from lastBadHtml, including any URL while lastBadHtml is
     * null; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons share clickListener, which tells them apart
     * by the which argument; back or an outside tap goes to cancelListener instead.
     */
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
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

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager through its static slot, then starts a SAVE
        // that writes it to the same JSON file loadPlaylist reads; the slot must be set before
        // startService.
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.action.SAVE",
                null,
                this,
                Radio260234_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Radio260234_playlist.json");
        Radio260234_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio260234_PlaylistManager.readStatus(this);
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
    public void onStop() {
        super.onStop();
        // Saves on leaving, unless the playlist is still loading or the manager is already saving or
        // expanding, so no second write is queued behind the running one.
        if (playlistExpandable && playlist != null && !Radio260234_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound; the background loop checks isCancelled on
        // every item and stops touching cacheService.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is reset with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Dropping these views makes later updates look them up again. With seekBar null,
        // progressUpdater takes its time-text-only branch.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case REFRESH_MENU_ITEM_ID: {
                saveScrollState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.share: {
                String nowPlayingText = "";

                // Prefers the player's own now-playing text, skipping the no_track placeholder,
                // and appends the URI for remote items; without a loaded track, the shown
                // playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += ai.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(ai);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case GOTO_CURRENT_TRACK_MENU_ITEM_ID: {
                Toast.makeText(
                        Radio260234.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(REFRESH_MENU_ITEM_ID);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(REFRESH_MENU_ITEM_ID);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindRequested) {
            bindRequested = true;

            Intent i = new Intent(
                    "com.mivorio.dev241078.app226678.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every onStart; onStop unbinds it only when cacheConnection reported a
        // connection.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter iF = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            iF.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iF.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            iF.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            iF.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, iF);
        }
        if (ringtoneReceiver == null) {
            IntentFilter iF = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            iF.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, iF);
        }
        if (playlistReceiver == null) {
            IntentFilter iF = new IntentFilter("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iF.addAction("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iF.addAction("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iF.addAction("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iF.addAction("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, iF);
        }
        updatePlaybackUi();
    }

    /**
     * Receiver for player broadcasts; registered in onStart and set back to null in onStop, so the
     * next start registers a new one.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the player gets the new playlist when
                // it has none or holds one equal to the old shown playlist.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio260234_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    updateTrackList();

                    // Writes the loaded playlist back, after syncing and redrawing, through the
                    // same static slot used by savePlaylist.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTitleBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio260234_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    updateTrackList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.Radio260234.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant; any other non-null
                    // string makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws on null or on an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        // show Play button, stop blinking and erase Now Playing text
                        updatePlayPauseButtons(false);
                        stopTitleBlinking();
                        // On stop, the title is blanked unless it already shows the no_track text,
                        // which stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same SEEK_POSITION value drives both the seek bar and the formatted
                    // time; without a seek bar, only the time text changes.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While the player is stopped, any other
                // text is replaced by an empty title, except when the title currently shows
                // no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(action)) {
                String type = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                if (type != null) {
                    setTrackTitle(type);
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // Keeps statusText even when the view is not found, so the text survives in the saved
        // state; the view is looked up lazily and cached.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void resetProgress() {
        // Looks up the seek bar again when onStop cleared it, then resets it and the time text to
        // zero.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlinking() {
        // Stops only once the time view has been looked up, and then makes it visible, since a
        // blink may have left it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackUi() {
        // Acts only while the player holds this playlist. The title is refreshed only when the
        // cached title view was cleared (by onStop or playTrack). A known position is shown, -1
        // shows 0:00, and while playing, progressUpdater is scheduled one second later.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            boolean playing = audioService.hasTrack();
            if (playing) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeNow = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(timeNow);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /*
     * blinks the current time while playback is paused
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the time view between visible and invisible, and does
                    // nothing until the view has been looked up.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });
    /**
     * Visibility used on the next blink tick; it alternates after each tick.
     */
    private boolean titleVisible = false;

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is visible and play hidden only when playing is true and the player holds this
        // playlist; otherwise the reverse, so exactly one of the two shows once both exist.
        boolean isCurrentPlaylist = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist equal to the shown one, whatever its playback
        // state.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Bound player, set in audioConnection. Many paths read it and check it for null first;
     * onDestroy clears it.
     */
    private AudioService audioService;

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                    startIntent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            // When the player is elsewhere, previous only moves the local current index and
            // redraws the rows; nothing starts playing.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Radio260234.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            break;

            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Radio260234.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            break;

            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE, using the effective mode from
                // getPlaylistMode so that a stored preference counts.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            case R.id.indicator_repeat: {
                // A missing playlist or repeat mode counts as OFF. Each click cycles OFF →
                // ONE_TRACK → ALL_TRACKS → OFF, with a toast for the new state.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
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
            break;
        }
    }

    private void syncPlaylist(Playlist loadedPlaylist) {
        // Reconciles a newly loaded playlist with the player, then hands it to the player; without
        // a service or playlist, nothing happens. When the player holds a different, non-equal
        // playlist, the method returns early and the player keeps its own.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service already holds loadedPlaylist itself, only the playback
            // state is copied over. Otherwise the service's current track has to be found again in
            // the new list.
            if (servicePlaylist != loadedPlaylist) {
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                    return;
                }
                // match service playlist track to loaded playlist track if needed
                int track = servicePlaylist.getCurrentIndex();
                // Example: the player's list has index 3, but its item 3 is not the playing item,
                // or the index is -1. The playing item is then searched in the new list, first as
                // an item and then by URI. An index that is still -1 leaves the new list's current
                // index unchanged.
                if (track == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                    AudioItem servicePlaylistTrack = audioService.getCurrentItem();
                    if (servicePlaylistTrack != null) {
                        track = loadedPlaylist.indexOf(servicePlaylistTrack);
                        if (track == -1) {
                            track = loadedPlaylist.indexOfUri(servicePlaylistTrack.uri);
                        }
                    } else {
                        track = -1;
                    }
                }
                if (loadedPlaylist.isValidIndex(track)) {
                    loadedPlaylist.setCurrentIndex(track);
                }
            }
            // The player's state is copied so the rows show playing or paused on the adopted list.
            loadedPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Marks the row current, then plays the adapter's item at that position. An unknown position
     * stops here, after the index has already been set. The player gets the playlist and a PLAY
     * intent for that index; when not yet bound, the same intent is used to bind, and
     * audioConnection then refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceStartIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            serviceStartIntent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);

            startService(serviceStartIntent);

            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Refreshes the position once and then reschedules itself every 1000 ms while the player
        // is playing, posting on the seek bar, or on the time view when the seek bar is gone; a
        // pause or stop ends the loop until updatePlaybackUi schedules it again.
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeNow = TimeFormatter.format(position);
                        setCurrentTimeText(timeNow);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        String timeNow = TimeFormatter.format(position);
                        setCurrentTimeText(timeNow);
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

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to their display names for toasts; any other type
        // throws IllegalArgumentException.
        int textId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(textId);
    }

    private void setAsSound(int position, int type) {
        // Checks in order that storage is mounted, a playlist exists, the position holds an item,
        // the item is not a live stream and, for ringtones, the device can take calls; each
        // failure shows a toast and stops. Then SetRingtoneService receives the item, the playlist
        // folder and the type, and reports back through SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // verify that we aren't setting a live stream as a sound
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    Radio260234.this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // a ringtone can only be set on a device that can take phone calls
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    Radio260234.this,
                    getString(R.string.unable_to_set_ringtone_on_wifi),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

}
