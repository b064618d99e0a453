/*
 * Runs a radio playlist screen: a RecyclerView of stations with play, pause and stop controls that
 * drive a bound AudioService, and per-row cache states kept in step with a bound AudioCacheService
 * by CacheSyncTask. The playlist comes from a manager service, either loaded from a JSON file or
 * expanded from resource arrays, and its result arrives as a local broadcast handled by
 * PlaylistManagerReceiver, while AudioServiceReceiver applies playback state, position and
 * now-playing text. onStart binds and registers, and onStop saves, cancels, unbinds and
 * unregisters. The fields playlist, audioService and audioCacheService are shared by these paths.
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
 * Listens to the control buttons through onClick, and to row taps and row context menus through
 * the PlaylistAdapter callbacks; updateTrackList passes this activity to the adapter as its
 * listeners.
 */
public class Shoutcastradio_1599840344_ea1b0bfa29 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Reconciles the cache states of the playlist items with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache service connection right after construction and before execute.
         * doInBackground reads this activity's playlist and service fields through it from the
         * worker thread, so it sees them as they stand while the scan runs.
         */
        Shoutcastradio_1599840344_ea1b0bfa29 activity;

        /**
         * Returns a Boolean that is true when any cache item's complete flag or state was changed,
         * which onPostExecute uses to decide on a redraw. With an audio service it also starts
         * queued downloads and copies the player state onto the now-playing row; without one it
         * only matches finished downloads against files on disk. When the cache setting is off,
         * every complete item is marked incomplete, because the file check is then skipped. With
         * no playlist or no cache service it returns false and changes nothing.
         */
        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean flag = CachePrefs.isCacheEnabled();
                boolean flag1 = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // True only when the audio service holds this same playlist; otherwise the
                    // empty item is used as the comparison target, and the state mirroring further
                    // down is skipped because it also needs isCurrent.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioitem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int j = activity.playlist.size();
                    changed = false;
                    // isCancelled lets the cancel(true) in onStop end the scan between items;
                    // states already set in earlier iterations stay set.
                    for (int k = 0; k < j && !isCancelled(); k++)
                    {
                        AudioItem audioitem1 = activity.playlist.getItem(k);
                        if (audioitem1 != null)
                        {
                            String s = audioitem1.uri;
                            boolean flag2 = audioitem1.isSameAs(audioitem);
                            if (activity.audioCacheService.hasItem(s))
                            {
                                CacheItem cacheitem1 = activity.audioCacheService.getCacheItem(s);
                                // A finished download counts only while caching is enabled and its
                                // file is still on disk. Example: the file was deleted, complete
                                // is true, so setComplete(false) runs and changed makes the row
                                // redraw.
                                if (cacheitem1.complete)
                                {
                                    if (!(flag && activity.cachedFileExists(cacheitem1.fileName)))
                                    {
                                        activity.audioCacheService.setComplete(s, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheitem1.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (flag && activity.cachedFileExists(cacheitem1.fileName)) {
                                        activity.audioCacheService.setComplete(s, true);
                                    } else {
                                        activity.audioCacheService.setState(s, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // With auto-download on, a QUEUED item starts downloading if it is
                                // downloadable and not a live stream; that branch does not set
                                // changed. A PLAYING or STREAMING mark on a row that is not the
                                // service's current item of this playlist is turned into STOPPED.
                                CacheItem.CacheState cachestate = cacheitem1.state;
                                if (flag1 && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem1.isDownloadable() && !audioitem1.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(audioitem1.uri);
                                    }
                                } else
                                if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!isCurrent || !flag2))
                                {
                                    activity.audioCacheService.setState(s, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the item the service is on, the row state follows the player:
                            // playing a stream gives STREAMING, playing otherwise gives PLAYING,
                            // paused gives PAUSED. Any other player state reaches continue and
                            // leaves the row's state unchanged.
                            if (isCurrent && flag2)
                            {
                                AudioCacheService audiocacheservice;
                                CacheItem.CacheState cachestate1;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        audiocacheservice = activity.audioCacheService;
                                        cachestate1 = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        audiocacheservice = activity.audioCacheService;
                                        cachestate1 = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    audiocacheservice = activity.audioCacheService;
                                    cachestate1 = CacheItem.CacheState.PAUSED;
                                }
                                audiocacheservice.setState(s, cachestate1);
                                changed = true;
                            }
                        }
                    }

                } else
                {
                    // Without an audio service only the file check runs: complete items lose the
                    // flag when caching is off or the file is gone, DOWNLOADED items become
                    // complete or NONE, and no downloads are started.
                    int i = activity.playlist.size();
                    changed = false;
                    for (int k = 0; k < i && !isCancelled(); k++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(k);
                        if (audioitem != null)
                        {
                            String s1 = audioitem.uri;
                            if (activity.audioCacheService.hasItem(s1))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(s1);
                                if (cacheitem.complete)
                                {
                                    if (flag && activity.cachedFileExists(cacheitem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(s1, false);
                                } else
                                {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (flag && activity.cachedFileExists(cacheitem.fileName)) {
                                        activity.audioCacheService.setComplete(s1, true);
                                    } else {
                                        activity.audioCacheService.setState(s1, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }

                }
            } else
            if (activity.playlist != null)
            {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            // Autoboxed to Boolean here and unboxed again in onPostExecute.
            return changed;
        }

        /**
         * Nothing is rolled back on cancel: states set before the cancel stay in the cache
         * service, and onPostExecute does not run, so there is no redraw.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean boolean1 = (Boolean)obj;
            if (!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226678.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the results broadcast by the playlist manager service. It is registered in onStart
     * and unregistered in onStop once there is a playlist, so a load still running when the
     * activity stops is handled here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The loaded playlist is pushed into the audio service unless there is no service, or
            // the service already holds a different playlist, which is then left alone. A service
            // with no playlist at all does receive this one.
            boolean updateService = true;
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Each load resets repeat to OFF; shuffle comes from the saved PLAYLIST_MODE
                // preference, with the fallbacks getPlaylistMode applies.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the playlist through a static holder rather than the intent;
                // when it is null nothing is applied, and the branch still returns.
                Playlist loaded = Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: syncServicePlaylist first carries the service's current track
                    // index into the new object, then the list shows it, then savePlaylist writes
                    // it back to the same JSON file through the same static holder.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressDisplay();
                    // After a load, a service paused on this playlist makes the time view blink,
                    // as it also does on a fresh bind.
                    if (audioService != null && isCurrentPlaylistLoaded() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                return;
            }
            // No saved file could be used, so the playlist is rebuilt from resources;
            // expandPlaylist also starts the refresh animation, which the EXPANDED branch or an
            // ERROR_EXPANDING status stops.
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as a load except that no save is started here, since the expand intent set
            // SAVE_AFTER_EXPANDING, and the refresh animation is stopped even when no playlist was
            // delivered.
            if ("com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // This condition holds only for the ERROR action; PLAYLIST_SAVED passes through with
            // no effect. The STATUS extra is parsed with valueOf, which throws on a name that is
            // not a PlaylistStatus constant, and only ERROR_EXPANDING is acted on.
            if (!"com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so playback of
     * another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (isCurrentPlaylistLoaded())
            {
                if ("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED".equals(s)) {
                    String s2 = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, since valueOf throws
                    // when it is missing or unknown. After the switch the list is redrawn so row
                    // icons follow the new state.
                    switch (AudioService.PlaybackState.valueOf(s2)) {
                        // Preparing shows the pause button, stops the blinker and makes the time
                        // view VISIBLE (0) again, and resets the position to 0:00 so the previous
                        // track's time does not stay on screen.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(0);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        // The seek bar is looked up again because onStop clears that field. The
                        // title is cleared unless it already shows the no-track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(0);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // updateProgressDisplay posts progressUpdater, which then keeps polling
                        // every second while playing.
                        case Playing: {
                            updateProgressDisplay();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(0);
                            }
                            break;
                        }
                        // Paused starts the blinker so the frozen time flashes; Preparing, Stopped
                        // and Playing stop it again.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // recyclerView is assigned in onCreate, which runs before onStart registers
                    // this receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED".equals(s)) {
                    if (seekBar != null) {
                        int i = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        int j = intent.getIntExtra("com.mivorio.dev241078.app226678.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(j));
                    }
                } else if ("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                    String s3 = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.NOW_PLAYING_TEXT");
                    if (s3 != null && s3.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s3 = "";
                        }
                    } else {
                        s3 = getString(R.string.no_track);
                    }
                    setTrackTitle(s3);
                } else if (!"com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED".equals(s)) {
                    if ("com.mivorio.dev241078.app226678.broadcast.ERROR".equals(s)) {
                        String s1 = intent.getStringExtra("com.mivorio.dev241078.app226678.extra.ERROR_MESSAGE");
                        if (s1 != null) {
                            setTrackTitle(s1);
                        }
                    }
                }
            }
        }
    }


    /**
     * -1 marks themeColor, lastRotation, pendingRingtoneType, pendingItemPosition and
     * autoPlayTrack as unset. The two service connections, the blinker and progressUpdater are
     * created once here, so the same instances reach bindService, unbindService and postDelayed
     * every time.
     */
    public Shoutcastradio_1599840344_ea1b0bfa29()
    {
        themeColor = -1;
        lastRotation = -1;
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
        playerMode = PlayerType.STREAM;
        statusToast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        bindingInProgress = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = false;
        showShareAction = false;
        titleVisible = false;
        handler = new Handler();
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder is cast to ServiceBinder and its reference read; the calls below all
                // test audioService before using it.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
                serviceBound = true;
                updateProgressDisplay();
                if (audioService != null && isCurrentPlaylistLoaded() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                // If the service already holds a non-empty playlist that is the same one, the
                // activity adopts the service's object so both share one current index and state,
                // and the adapter is pointed at it. A different non-empty playlist stays in the
                // service. An empty or missing one is replaced with this activity's playlist, with
                // autoplay off.
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A launch request to auto-play a row is honoured only when the service is
                    // stopped, or is paused on another playlist, so a paused session of this
                    // playlist is not restarted. It is used once and cleared whether or not it
                    // played. Example: AutoPlayTrack 2 and a stopped service give playTrackAt(2).
                    if (autoPlayTrack >= 0)
                    {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingFirstTrack = false;
                        return;
                    }
                    if (pendingFirstTrack)
                    {
                        playTrackAt(0);
                        pendingFirstTrack = false;
                    }
                }
            }

            // Only the bound flag is cleared; audioService keeps its reference here.
            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        };
        // Each connect points the cache service at audio_cache.dat, merges in this activity's own
        // cache file, then starts a new CacheSyncTask; onStop cancels the one held in
        // cacheSyncTask.
        cacheServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Shoutcastradio_1599840344_ea1b0bfa29_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Shoutcastradio_1599840344_ea1b0bfa29.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                cacheServiceBound = false;
                adSession = null;
            }

        };
        // Each tick flips the time view between VISIBLE (0) and INVISIBLE (4), which keeps its
        // layout space so the controls do not shift; titleVisible holds the state to apply next.
        titleBlinker = new BlinkTimer(new Runnable() {

            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    TextView textview;
                    int visibility;
                    if (titleVisible)
                    {
                        textview = currentTimeView;
                        visibility = 0;
                    } else
                    {
                        textview = currentTimeView;
                        visibility = 4;
                    }
                    textview.setVisibility(visibility);
                    titleVisible = !titleVisible;
                }
            }

        });
        // Polls the service position while playing: shows it on the seek bar and time text, then
        // reposts itself after 1000 ms on whichever of the two views exists. Once the service is
        // no longer playing it stops rescheduling, and a later updateProgressDisplay call restarts
        // it. A position of -1 shows 0:00, and the seek bar is given -1 as it is.
        progressUpdater = new Runnable() {

            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int i = audioService.getPosition();
                        if (i != -1)
                        {
                            seekBar.setProgress(i);
                            setTimeText(TimeFormatter.format(i));
                        } else
                        {
                            seekBar.setProgress(i);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    int j = audioService.getPosition();
                    if (j != -1)
                    {
                        setTimeText(TimeFormatter.format(j));
                    } else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        };
    }

    /**
     * Builds the share text for a row, always wrapped in R.string.listening_to. With a title, any
     * of artist, album and year are added in that order inside parentheses, comma separated, and
     * remote items also get their URI after a space. Example: title "Jazz", artist "FM", year
     * "2001", no album gives "Jazz (FM, 2001)". Without a title the URI alone is used, and a null
     * item gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String s = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String s1 = audioitem.artist;
                String s2 = audioitem.album;
                String s3 = audioitem.year;
                boolean flag = s1 != null && s1.length() > 0;
                boolean flag1 = s2 != null && s2.length() > 0;
                boolean flag2 = s3 != null && s3.length() > 0;
                if (flag || flag1 || flag2)
                {
                    String s4 = title + " (";
                    if (flag)
                    {
                        s4 = s4 + s1;
                        if (flag1)
                        {
                            s4 = s4 + ", " + s2;
                        }
                        if (flag2)
                        {
                            s4 = s4 + ", " + s3;
                        }
                    } else
                    if (flag1)
                    {
                        s4 = s4 + s2;
                        if (flag2)
                        {
                            s4 = s4 + ", " + s3;
                        }
                    } else
                    if (flag2)
                    {
                        s4 = s4 + s3;
                    }
                    title = s4 + ")";
                }
                if (audioitem.isRemote())
                {
                    s = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                } else
                {
                    s = title;
                }
            } else
            {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                {
                    s = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * i is the action (1 ringtone, 2 notification, 3 alarm) and j the row; both are stored so the
     * permission callbacks can finish the request. Without storage permission it either explains
     * first or asks at once, using the action as the request code that onRequestPermissionsResult
     * switches on. With permission it maps 1 to 1, 2 to 2 and 3 to 4, the types
     * getRingtoneTypeName names, starts the service and clears the pending pair.
     */
    private void applyWithStoragePermission(int i, int j)
    {
        pendingRingtoneType = i;
        pendingItemPosition = j;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means storage access is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int which)
                    {
                        // -1 is DialogInterface.BUTTON_POSITIVE; the request code is read from the
                        // pending field, which still holds the action. Any other button clears the
                        // pending pair.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599840344_ea1b0bfa29.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, i);
            }
        } else {
            int ringtoneType;
            switch (i)
            {
                case 1:
                    ringtoneType = 1;
                    break;

                case 2:
                    ringtoneType = 2;
                    break;

                case 3:
                    ringtoneType = 4;
                    break;

                default:
                    ringtoneType = -1;
                    break;
            }
            if (ringtoneType != -1) {
                startSetRingtoneService(j, ringtoneType);
            }
            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the manager to load the playlist from its JSON file, passing l through as the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED, the latter falling back to expandPlaylist.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840344_ea1b0bfa29_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Receives a lookup result for item. The task and pending item are cleared at once, so
     * onSaveInstanceState stops saving a pending lookup, and the dialog work is posted to the
     * handler so the caller's thread does not matter. The runnable removes progress dialog 3 and
     * shows info dialog 2.
     */
    void showTrackInfo(AudioItem audioitem, final TrackInfo2 info) {
        trackInfoTask = null;
        final AudioItem item = audioitem;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    removeDialog(3);
                    String s1;
                    // A null result or the TrackInfo2.empty() instance, compared by reference,
                    // shows only the item title and description.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String s = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            // A known song title goes under the item title after one blank line:
                            // item title, separator, separator, song title.
                            trackInfoTitle = item.title + s + s + info.getSongTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        // status 0 reads as offline and any other value as online; the listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        s1 = new StringBuilder()
                            .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s)
                            .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(s)
                            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(s)
                            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(s)
                            .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
                    } else
                    {
                        trackInfoTitle = item.title;
                        s1 = "";
                    }
                    trackInfoShoutcast = s1;
                    // Cleared so onPrepareDialog hides the artist, album and year sections for
                    // this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }

            });
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be a
     * separate object, then saves the mode name under PLAYLIST_MODE for getPlaylistMode. A null or
     * empty message shows no toast, which the options-menu callers use by passing null.
     */
    private void setShuffleMode(Playlist.ShuffleMode d, String s)
    {
        Playlist playlist1;
        if (playlist != null)
        {
            playlist.shuffleMode = d;
        }
        if (audioService != null)
        {
            playlist1 = audioService.getPlaylist();
        } else
        {
            playlist1 = null;
        }
        if (playlist1 != null)
        {
            playlist1.shuffleMode = d;
        }
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", d.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
        {
            showToast(s);
        }
    }

    /**
     * The service is updated through its own setter rather than its playlist object. The name is
     * saved under REPEAT_MODE, and the toast rule matches setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode e1, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(e1);
        }
        if (playlist != null) {
            playlist.repeatMode = e1;
        }
        SharedPreferences sharedpreferences = getPlayerPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", e1.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the which
     * argument; back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this))
            .setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Pause is shown only when flag is true and the service holds this playlist; otherwise play is
     * shown. Visibility 8 is GONE and 0 VISIBLE, so when both buttons exist exactly one of them is
     * shown. The buttons are looked up again when their fields are null.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1;
        if (flag && isCurrentPlaylistLoaded()) {
            flag1 = true;
        } else {
            flag1 = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag1) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag1) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * path the cache service gives for the name.
     */
    private boolean cachedFileExists(String s) {
        return audioCacheService != null && s != null && s.length() > 0
                && new File(audioCacheService.getFilePath(s)).exists();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml, the URL whose stream lookup last
     * failed. Example: lastBadHtml "u" and s "u" give false, so onPrepareDialog shows empty info
     * instead of querying again; a null URL also gives false.
     */
    private boolean isNewBadHtml(String s)
    {
        boolean flag1 = false;
        boolean flag;
        if (s != null)
        {
            flag = flag1;
            if (!s.equals(lastBadHtml))
            {
                flag = true;
            }
        } else
        {
            flag = flag1;
        }
        return flag;
    }

    /**
     * Stores the pending action and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles
     * by continuing with applyWithStoragePermission; any other button or a cancel clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int i, int j)
    {
        pendingRingtoneType = i;
        pendingItemPosition = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int i1)
            {
                switch (i1) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226678"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialoginterface)
            {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }

        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    // A service on a different playlist keeps it; the method returns without
                    // handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Otherwise the playing item is searched in the new playlist with
                    // indexOf, then by URI. Example: stored index 3 while the playing item sits at
                    // row 5 of the new list gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state onto the playlist lets the rows show play or pause
                // marks without asking the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives this one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is kept and its text replaced, so quick messages replace each other instead of
     * queueing; 0 is Toast.LENGTH_SHORT.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", 0);
            }
            if (statusToast != null) {
                statusToast.setText(s);
                statusToast.show();
            }
        }
    }

    /**
     * An i of -1 means take the text color of the toolbar theme; if the theme attribute is
     * missing, primaryColor keeps its previous value, initially 0xdfffffff. The accent color is
     * derived from primaryColor when the theme exists. The play, pause and stop icons are tinted
     * with SRC_IN, which keeps each icon's shape and replaces its color, and the title and time
     * texts take primaryColor.
     */
    private void applyThemeColor(int i) {
        if (i == -1) {
            int k = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (k != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, k));
                primaryColor = i;
            }
        } else {
            primaryColor = i;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(primaryColor);
        }
        textview = (TextView)findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(primaryColor);
        }
        ImageView imageview1 = (ImageView)findViewById(R.id.stop);
        if (imageview1 != null) {
            imageview1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * i is the row and j the ringtone type, 1, 2 or 4. Checks run in order and each failure shows
     * a long toast (1 is Toast.LENGTH_LONG) and returns: external storage mounted, playlist
     * present, row valid, not a live stream, and telephony when the type is 1. The service
     * receives the item, the playlist folder and the type; SetRingtoneReceiver listens for its
     * RINGTONE_SET and ERROR actions.
     */
    private void startSetRingtoneService(int i, int j)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(j)), 1).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        AudioItem audioitem = null;
        if (playlist.isValidIndex(i)) {
            audioitem = playlist.getItem(i);
        }
        if (audioitem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            return;
        }
        if (audioitem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(j)), 1).show();
            return;
        }
        if (!hasTelephony() && j == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_ITEM", audioitem);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_TYPE", j);
        startService(intent);
    }

    /**
     * currentTimeView is looked up on first use and kept afterwards.
     */
    private void setTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can carry the
     * title across recreation and the receivers can compare it with the no-track text.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Selects row i locally, then, if the adapter has an item there and a service exists, hands
     * the playlist over and sends the play action with the row as TRACK_INDEX. When not bound it
     * binds with the same intent and returns, leaving the progress refresh to onServiceConnected.
     * Nothing is sent when the row has no item or there is no service.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the view field makes updateProgressDisplay call setTrackTitle, so the new
            // track's text is written.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updateProgressDisplay();
        }
    }

    /**
     * Names the type for the toasts; any value besides 1, 2 and 4 throws IllegalArgumentException,
     * and every caller in this class passes one of those three.
     */
    private String getRingtoneTypeName(int i)
    {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return (new StringBuilder()).append("Radio".toLowerCase()).append("_event").toString();
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays through the manager service and asks
     * it to save afterwards. The template is handed over by setCurrentPlaylist before the service
     * is started. As on load, repeat is OFF and shuffle comes from getPlaylistMode.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.assetPath = "Shoutcastradio_1599840344_ea1b0bfa29/radio_playlist_36";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.id = this.getClass().getName();

        Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_files);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_types);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840344_ea1b0bfa29_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, the animation is deferred through startProgressWhenReady
        // to onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use with this activity as its listeners, or swaps the adapter's
     * playlist, then restores the saved scroll index. The auto-play rule matches
     * onServiceConnected, so whichever of playlist and service is ready last starts playback.
     * pendingFirstTrack plays row 0 under the same stopped-or-paused-elsewhere check and is then
     * cleared, like autoPlayTrack.
     */
    private void updateTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599840344_ea1b0bfa29));
        } else
        {
            PlaylistAdapter playlistadapter1 = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter1 != null)
            {
                playlistadapter1.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if (!pendingFirstTrack)
                {
                    return;
                }
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                {
                    playTrackAt(0);
                }
            }
            pendingFirstTrack = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this file holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev241078.app226678.AudioActivity", 0);
    }

    /**
     * Saved mode first, then the playlist's, then the service's, then SEQUENTIAL. A saved name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String s = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode d1 = s != null ? Playlist.ShuffleMode.valueOf(s) : null;
        if (d1 == null)
        {
            if (playlist != null)
            {
                d1 = playlist.shuffleMode;
            } else
            if (audioService != null)
            {
                d1 = audioService.getShuffleMode();
            } else
            {
                d1 = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return d1;
    }

    /**
     * Reads listIndex from this activity's own preferences, 0 when it was never saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, given when no row is fully visible, is stored as 0.
     * The playlist's state name and current index are written in the same commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * The gate used by the receivers, the buttons and the progress display: true only when the
     * service's playlist is this playlist.
     */
    private boolean isCurrentPlaylistLoaded() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so access is taken as given.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        if (telephonymanager != null && telephonymanager.getPhoneType() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists,
     * startProgressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void startRefreshAnimation() {
        boolean flag = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only when
     * trackTitleView is null, that is on first show or after playTrackAt or onStop cleared it.
     * While playing it posts progressUpdater, which then reschedules itself, and the buttons
     * follow isPlaying.
     */
    private void updateProgressDisplay() {
        if (audioService != null && isCurrentPlaylistLoaded()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                if (i != -1) {
                    setTimeText(TimeFormatter.format(i));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist over by setCurrentPlaylist before the save starts. It uses the same
     * FILENAME that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599840344_ea1b0bfa29_playlist.json");
        Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; otherwise the tapped row starts playing.
     */
    @Override
    public final void onItemClick(int item) {
        if (item < 0) {
            return;
        }
        playTrackAt(item);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id the row, both read back in
     * onContextItemSelected. Track info (6) is offered only for an existing item, ringtone (1)
     * also needs telephony, and 2, 3 and 4 follow their allowed flags, which the constructor sets
     * to false.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int item) {
        if (playlist == null || !playlist.isValidIndex(item)) {
            return;
        }
        AudioItem audioitem = playlist.getItem(item);
        if (audioitem != null) {
            contextmenu.setHeaderTitle(audioitem.title);
            contextmenu.add(6, item, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            contextmenu.add(1, item, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextmenu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextmenu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextmenu.add(4, item, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599840344_ea1b0bfa29_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. The result code j is not used; access
     * is checked again, the pending pair is cleared if it is still missing, and otherwise a set
     * pair continues to the storage step.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (!canWriteSettings()) {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            } else if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
                applyWithStoragePermission(pendingRingtoneType, pendingItemPosition);
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and sends the play action with the current row, or 0
     * without a playlist. Pause and stop just send actions. Previous and next go through the
     * service when it holds this playlist; otherwise only the local index moves and the list
     * redraws. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                if (isCurrentPlaylistLoaded()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (i == R.id.next) {
                if (isCurrentPlaylistLoaded()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null) {
                        adapter1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL turns shuffle off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (i == R.id.indicator_repeat) {
                // Without a playlist the repeat cycle starts from OFF.
                Playlist.RepeatMode e1 = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (e1) {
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

    /**
     * The item id is the row position and the group id the action (see onCreateItemContextMenu).
     * An item id of -1 and unknown groups go to the superclass. Ringtone actions need
     * write-settings access first, then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm go straight to the storage step when
                    // settings can be written, and through the write-settings screen first when
                    // they cannot.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share builds text from the row; when it is empty the station name is used,
                    // with themeColor as the index given to StationNames.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(position);
                            if (audioitem != null) {
                                String s = buildNowPlayingText(audioitem);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Only stores the item and shows progress dialog 3; onPrepareDialog for that
                    // dialog starts the lookup.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            trackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);

                case 11:
                    // Download then play: the play intent for the row, with track index, playlist
                    // id, manager prefix, title and a playlist reload intent, is wrapped in a
                    // PendingIntent handed to the cache service with autoplay set. Each
                    // PendingIntent gets its own RequestCodes.next() code, since PendingIntents
                    // that differ only in extras would otherwise match and replace one another.
                    // Without a bound cache service the request goes out as a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audioitem1 = playlist.getItem(position);
                        if (audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.type.isLiveStream()) {
                            int i = RequestCodes.next();
                            Playlist playlist1 = playlist;
                            String s1 = audioitem1.title;
                            Intent intent1 = new Intent("com.mivorio.dev241078.app226678.audio.action.PLAY", null, this, AudioService.class);
                            intent1.putExtra("com.mivorio.dev241078.app226678.extra.TRACK_INDEX", position);
                            intent1.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
                            if (playlist1 != null) {
                                intent1.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_ID", playlist1.id);
                            }
                            intent1.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.getActionPrefix());
                            if (s1 != null && !s1.isEmpty()) {
                                intent1.putExtra("com.mivorio.dev241078.app226678.extra.TITLE", s1);
                            }
                            Intent intent2 = Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599840344_ea1b0bfa29_playlist.json");
                            intent1.putExtra("com.mivorio.dev241078.app226678.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent2, 0));
                            PendingIntent pendingintent = PendingIntent.getService(this, i, intent1, 0);
                            if (pendingintent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioitem1.uri, false, true, pendingintent);
                                } else {
                                    Intent intent3 = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioitem1.uri);
                                    intent3.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", true);
                                    intent3.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY_INTENT", pendingintent);
                                    startService(intent3);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Plain download without autoplay, by direct call or DOWNLOAD intent; live
                    // streams and items that are not downloadable are skipped.
                    if (playlist != null) {
                        AudioItem audioitem2 = playlist.getItem(position);
                        if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioitem2.uri);
                            } else {
                                Intent intent4 = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioitem2.uri);
                                intent4.putExtra("com.mivorio.dev241078.app226678.extra.AUTOPLAY", false);
                                startService(intent4);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioitem3 = playlist.getItem(position);
                        if (audioitem3 != null) {
                            audioCacheService.cancelDownload(audioitem3.uri);
                        }
                    }
                    break;

                case 19:
                    // Delete goes by direct call, or by a DELETE intent when the cache service is
                    // not bound.
                    if (playlist != null) {
                        AudioItem audioitem4 = playlist.getItem(position);
                        if (audioitem4 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioitem4.uri);
                            } else {
                                Intent intent5 = new Intent("com.mivorio.dev241078.app226678.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent5.putExtra("com.mivorio.dev241078.app226678.extra.FROM_URI", audioitem4.uri);
                                startService(intent5);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both groups play the row.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only on the row the service is playing from this
                    // playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Resets the saved position to 0, taking playback back to the start first when the
                // row is the current one. The list redraws only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean flag = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            flag = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            flag = true;
                        }
                        if (flag) {
                            RecyclerView.Adapter adapter3 = recyclerView.getAdapter();
                            if (adapter3 != null) {
                                adapter3.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Inflates the radio controls into the music_controls stub, wires the buttons and the
        // list, restores dialog and menu state from the bundle, reads AutoPlayTrack from the
        // launch intent, then starts the playlist or waits for one in progress. recyclerView must
        // exist in the layout, since later code such as playTrackAt calls it directly.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1599840344_ea1b0bfa29_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(8);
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeColor is used as an index for StationNames; -1 means take
        // StationNames.getDefaultIndex.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }
        boolean flag = false;
        // flag ends up true when the track info dialog was showing or a lookup was pending when
        // the state was saved.
        if (bundle != null) {
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                flag = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The menu flags come back so onCreateOptionsMenu keeps the refresh item and resumes
            // its animation.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no auto-play; the value is used once by onServiceConnected or
            // updateTrackList.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingFirstTrack = false;
        // If the manager is not loading or expanding, an expandable playlist is loaded from its
        // saved file and any other playlist is built from resources and shown at once.
        if (!Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_types, R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long l;
                // A showing or pending track info dialog forces a max age of 0; otherwise
                // 0x5265c00, which is 86,400,000 ms, is passed.
                if (showingTrackInfo || flag) {
                    l = 0L;
                } else {
                    l = 0x5265c00L;
                }
                loadPlaylist(l);
            } else {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.assetPath = "Shoutcastradio_1599840344_ea1b0bfa29/radio_playlist_36";
                playlistexpander = playlistexpander.fromResources(this, R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_files, R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_titles, R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_descriptions, R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_types);
                playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistexpander.shuffleMode = getPlaylistMode();
                playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander.id = this.getClass().getName();
                playlist = playlistexpander.build();
                updateTrackList();
            }
        } else {
            // The manager is busy, so the playlist will arrive by broadcast. The expandable flags
            // are worked out here only on a fresh start, since a restored bundle already holds
            // them, and an expansion in progress shows the refresh animation.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_types, R.array.Shoutcastradio_1599840344_ea1b0bfa29_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor read the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 holds the track info view, filled by onPrepareDialog; OK or cancel clears
     * showingTrackInfo so it is not saved as showing. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops a running lookup and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int j)
                        {
                            showingTrackInfo = false;
                        }

                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialoginterface)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
                break;

            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialoginterface)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = dlg;
                break;
            }

            default:
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh item
        // is kept only when needRefreshAction is set and is remembered for the animation, which
        // starts now if an expansion asked for it earlier.
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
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
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * onStop may have left the playlist receiver registered while a load was running, so it is
     * dropped here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first, so updateTrackList restores it after the expansion.
     * Share prefers the service's now-playing text, ignoring the no-track text, plus the URI of a
     * remote item, then the playlist's current row, then the station name. The shuffle items
     * return false, so super.onOptionsItemSelected also runs for them; super runs only when flag
     * is false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                flag = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                flag = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    flag = true;
                    break;
                }
                flag = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    flag = true;
                    break;
                }
                flag = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    flag = true;
                    break;
                }
                flag = false;
                break;
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String s1 = audioService.getNowPlayingText();
                    if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, s1);
                    }
                    AudioItem audioitem1 = audioService.getCurrentItem();
                    if (audioitem1 != null && audioitem1.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + audioitem1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                Intent intent3 = new Intent("android.intent.action.SEND");
                intent3.setType("text/plain");
                intent3.putExtra("android.intent.extra.TEXT", s);
                startActivity(intent3);
                flag = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                flag = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                flag = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                flag = true;
                break;
            default:
                flag = false;
                break;
        }
        return flag || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause() {
        // Saves the scroll position and current row for restoreScrollPosition.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2: each section (artist, album, year, stream info, description) is shown with its
     * heading and divider when its text is non-empty and set GONE (8) otherwise. Dialog 3: starts
     * the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (text != null) {
                        text.setVisibility(8);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (text != null) {
                        text.setVisibility(8);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (text != null) {
                        text.setVisibility(8);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (text != null) {
                        text.setVisibility(8);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(0);
                        // The scroll is posted so it runs after the dialog has laid out the text;
                        // done earlier there would be no content to scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (text != null) {
                        text.setVisibility(8);
                    }
                }
            }
        } else if (i == 3)
        {
            final AudioItem audioitem = trackInfoItem;
            if (audioitem != null)
            {
                // Live streams are queried with StreamInfoTask unless their URL failed last time,
                // in which case empty info is shown at once. Asset items are read through
                // AssetInfoTask and any other item through RemoteInfoTask.
                if (audioitem.type.isLiveStream())
                {
                    if (isNewBadHtml(audioitem.uri))
                    {
                        // Kept set while the task runs so that onSaveInstanceState stores it and a
                        // recreated activity can run the lookup again.
                        trackInfoItem = audioitem;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {

                            @Override
                            public void onResult(TrackInfo2 trackinfo2)
                            {
                                showTrackInfo(audioitem, trackinfo2);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Recording the URL makes the next request for it skip the query.
                                lastBadHtml = url;
                            }

                        });
                        trackInfoTask = task;
                        task.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioitem, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = audioitem;
                TrackInfoCallback updater = new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(TrackInfo trackinfo)
                    {
                        new Shoutcastradio_1599840344_ea1b0bfa29$ShowTrackInfoCallback(Shoutcastradio_1599840344_ea1b0bfa29.this, audioitem).onTrackInfo(trackinfo);
                    }

                };
                if (audioitem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(updater);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioitem, TrackInfo2.empty());
                                }

                            });
                        }
                        return;
                    }
                }
                // Neither a live stream nor an asset: the URI is looked up remotely.
                RemoteInfoTask remoteTask = new RemoteInfoTask(updater);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            // With no item the progress dialog is removed, posted so it happens after this prepare
            // call returns.
            if (handler != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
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
     * The request code is the action from applyWithStoragePermission and maps to types 1, 2 and 4.
     * 0 is PERMISSION_GRANTED; an empty result array, as when the request is interrupted, starts
     * nothing. The pending pair is cleared for every code, including the ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int i, String permissions[], int j[]) {
        switch (i) {
            case 1:
                if (j.length > 0 && j[0] == 0) {
                    startSetRingtoneService(pendingItemPosition, 1);
                }
                break;
            case 2:
                if (j.length > 0 && j[0] == 0) {
                    startSetRingtoneService(pendingItemPosition, 2);
                }
                break;
            case 3:
                if (j.length > 0 && j[0] == 0) {
                    startSetRingtoneService(pendingItemPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, permissions, j);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Only for expandable playlists: the manager's last status decides; EXPANDED rebuilds from
     * resources again, SAVED reloads the file with the 86,400,000 ms max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playliststatus = Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(0x5265c00L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
     * Saves the track info dialog and a pending lookup under the keys onCreate reads, with the
     * dialog's scroll taken from the view at this moment. The menu flags and the title text go
     * along so the refresh action and title survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds at most once, guarded by serviceBound and bindingInProgress. Receivers go through
     * LocalBroadcastManager, so only broadcasts sent in this process arrive. Each receiver is
     * created only when null, so one kept registered by onStop is not registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again from preferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226678.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226678.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        // The cache service is bound on every start; onStop unbinds it only once
        // onServiceConnected has set cacheServiceBound.
        bindService(new Intent("com.mivorio.dev241078.app226678.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev241078.app226678.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app226678.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app226678.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app226678.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app226678.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev241078.app226678.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.mivorio.dev241078.app226678.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.mivorio.dev241078.app226678.Shoutcastradio_1599840344_ea1b0bfa29.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
            }
        }
        // Uses audioService as left from an earlier connection, if any; a new connection refreshes
        // the display again in onServiceConnected.
        updateProgressDisplay();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, unbinds, and drops the receivers (the playlist one once there is a playlist). The views
     * cleared at the end are looked up again when next used.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && playlist != null && !Shoutcastradio_1599840344_ea1b0bfa29_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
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
        // Kept registered while the playlist is still loading, so its result is not missed.
        if (playlistManagerReceiver != null && playlist != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * i colors the controls bar unless it is -1; j goes to applyThemeColor, where -1 means derive
     * the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarSwatchColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set on connect and cleared only in onDestroy, so it can still be non-null after onStop
     * unbinds.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set once the cache service connects; onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarSwatchColor;
    /**
     * Used as the index given to StationNames; -1 until onCreate fills it.
     */
    int themeColor;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerMode;
    /**
     * Last title text set, saved in the bundle and compared with the no-track string by the
     * receivers.
     */
    private String statusText;

    private Toast statusToast;
    private int primaryColor;
    private int secondaryColor;
    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound;
    /**
     * Keeps onStart from binding again while a bind is already pending; onStop resets it.
     */
    private boolean bindingInProgress;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    private View trackInfoView;
    /**
     * Contents of track info dialog 2, written by showTrackInfo and saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is pending; saved in the bundle so a recreated activity knows one
     * was running.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream lookup last failed; volatile, so a write from the task's error callback is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; the playlist is then loaded
     * from and saved to the JSON file and the refresh action is offered.
     */
    private boolean playlistExpandable;
    private boolean pendingFirstTrack;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int lastRotation;

    private BlinkTimer titleBlinker;
    private MenuItem refreshMenuItem;

    /**
     * Defers the refresh animation until the menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Action (1 to 3) of a ringtone request waiting on a permission; -1 when none.
     */
    private int pendingRingtoneType;
    /**
     * Row of that waiting request; -1 when none.
     */
    private int pendingItemPosition;

    boolean showingTrackInfo;
    private static boolean isFirstRun = true;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * May be the same object the service holds, adopted in onServiceConnected, so changes to it
     * reach the service's playlist too.
     */
    private Playlist playlist;
    private CacheConnection adSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean titleVisible;
    /**
     * Created in the constructor on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler;
    /**
     * Reposts itself every 1000 ms while playing; built in the constructor.
     */
    private Runnable progressUpdater;
    /**
     * Row to auto-play from the launch intent, -1 when none; cleared once used.
     */
    private int autoPlayTrack;
    private boolean retainingInstance;

}
