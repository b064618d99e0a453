/*
 * Every playback command reaches onStartCommand as a start intent, which sends it to play, pause,
 * resume, stop or the playlist's next and previous moves. play discards the old MediaPlayer,
 * builds a new one for the chosen item and prepares it asynchronously; onPrepared starts it,
 * onCompletion advances the playlist, and onError stops. Each state change goes through setState,
 * which copies the state into the held playlist and broadcasts it locally. A play request for a
 * playlist the service does not hold stores its id and index and asks a manager to load it. The
 * static onPlaylistLoaded hook later uses those values and clears them, through the instance field
 * that onCreate sets.
 */
package com.mivorio.dev241078.app226678;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a station's playlist with MediaPlayer: live streams and remote files from their address
 * (a remote file from its cached copy when the cache holds it), assets from the playlist folder.
 * The screens bind it, drive it with the action intents below and follow it through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The constant names travel as strings: setState sends name() in STATE_CHANGED and the screens
     * parse them back with valueOf, so renaming a constant changes what receivers must accept.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Every action, extra and broadcast name is built on this prefix, and the screens spell out
     * the same full strings literally, so a change here has to be matched there.
     */
    private static final String PREFIX = "com.mivorio.dev241078.app226678.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String CHANNEL_ID = "audio";
    /**
     * Each startForeground call uses this one id, so a new track replaces the notification instead
     * of adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, which the PlaylistManagers reach through the static hooks.
     */
    private static AudioService instance;

    /**
     * Set from the PLAY intent's extra or directly by a screen, and sent with every STATE_CHANGED
     * broadcast so receivers can tell which kind of player is running.
     */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Changed only through setState, so the playlist copy and the broadcasts always follow it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Worked out again by each play call; false for assets and for remote tracks played from a
     * cached file.
     */
    private boolean streaming;
    /**
     * autoPlay, pendingPlaylistId and pendingIndex are set together by requestPlaylist and used up
     * by onPlaylistLoaded; a pendingIndex of -1 means the request named no track.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * A PlaylistManager loaded a playlist. When a play request waits for it, it starts now.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        // The static field is read once into a local, so the checks and the calls below all use
        // the same service object.
        AudioService service = instance;
        if (service != null && service.autoPlay && loaded != null && loaded.id != null
                && loaded.id.equals(service.pendingPlaylistId)) {
            // The waiting state is cleared before play runs, so a second load of the same playlist
            // does not restart the track.
            service.autoPlay = false;
            service.pendingPlaylistId = null;
            service.playlist = loaded;
            // For example, a pending index of 4 plays track 4; with no pending index and a current
            // index of -1 the max gives 0, the first track.
            service.play(service.pendingIndex != -1 ? service.pendingIndex : Math.max(loaded.getCurrentIndex(), 0));
        }
    }

    /**
     * A PlaylistManager replaced the playlist with this id by a fresh expansion. A stopped copy of
     * it is dropped, so the screen hands over the new one when it binds.
     */
    public static void onPlaylistExpanded(Playlist source) {
        AudioService service = instance;
        // A playing or paused copy is kept so that playback is not cut off; only a stopped one is
        // let go.
        if (service != null && service.state == PlaybackState.Stopped && source != null
                && source.isSamePlaylist(service.playlist)) {
            service.playlist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The hooks reach the service only between this point and onDestroy.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The player is released before the service goes away, so the decoder it holds is not left
        // open.
        releasePlayer();
        // A later service instance may already have replaced this one in the static field; it is
        // cleared only when it still points here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Screens get this service from the binder's serviceReference.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // When the extra is absent, the current player type is kept.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A playlist id different from the held playlist's starts a load; a matching id, or no
            // id, goes on to the resume or play branches.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(playlistId, index,
                        (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT"));
            } else if (state == PlaybackState.Paused && playlist != null
                    && (index == -1 || AudioItem.areSame(playlist.getItem(index), currentItem))) {
                resume();
            } else if (playlist != null) {
                // With no index, the playlist's current index is used, raised to 0 when it is -1.
                play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next returns false when the playlist cannot move on, and then the current track
            // keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it, and no
        // intent is delivered again.
        return START_NOT_STICKY;
    }

    /**
     * The request names a playlist the service does not hold: its PlaylistManager is asked to
     * load it, and onPlaylistLoaded starts the track.
     */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // These values are stored before the load intent is sent, so a load that finishes at once
        // still finds them.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        autoPlay = true;
        // With no load intent, autoPlay stays true and the service waits for a load that some
        // other code starts.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent can never deliver, so waiting ends and the error puts
                // the service in Stopped.
                autoPlay = false;
                reportError(getString(R.string.error_no_playlist));
            }
        }
    }

    /**
     * Starts the track at index from the beginning; an invalid index stops the player.
     */
    void play(int index) {
        // Releasing first keeps at most one MediaPlayer alive, and this happens even when the
        // index turns out to be invalid.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Storing the index in the playlist lets next, previous and the screens work from the
        // track now playing.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        // Music stream, so the volume keys of screens using STREAM_MUSIC control it.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A remote track plays from the cache file every screen switches the cache to, when
            // that holds the whole track.
            AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
            // The cached path is looked up only when the map exists and reports the uri as cached.
            String cachedPath = cache != null && cache.isCached(currentItem.uri) ? cache.getFilePath(currentItem.uri) : "";
            // A remote track streams unless a file exists at the cached path.
            streaming = !currentItem.isAsset() && !new File(cachedPath).exists();
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" give the asset path "music/a.mp3";
                // with no folder the uri is used as is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                // openFd returns a descriptor into the packaged file, so the start offset and
                // length are needed to read just this asset.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                descriptor.close();
            } else {
                player.setDataSource(streaming ? currentItem.uri : cachedPath);
            }
        } catch (IOException e) {
            // On failure no broadcast of the new title is sent; reportError sets Stopped and
            // removes the notification.
            releasePlayer();
            reportError(getString(R.string.missing_media_file, currentItem.title));
            return;
        }
        setNowPlayingText(currentItem.title);
        // TRACK_CHANGED carries the index, so a list can mark the new row before preparation ends.
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED")
                .putExtra(PREFIX + "extra.TRACK_INDEX", index));
        setState(PlaybackState.Preparing);
        // buildNotification reads nowPlayingText, so the text has to be set first; startForeground
        // keeps the service running while the track prepares.
        startForeground(NOTIFICATION_ID, buildNotification());
        // prepareAsync returns at once; onPrepared or onError follows later on the player's
        // callback.
        player.prepareAsync();
    }

    private void resume() {
        // A resume while Preparing or Stopped is ignored, because there is no prepared player to
        // start.
        if (player != null && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // A pause while Preparing is ignored, so the track still starts when preparation ends.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // Passing true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The player passed in is the one play created, since play releases every earlier one.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The end of a track moves on as the playlist's repeat and shuffle modes say, or stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; when it returns false
        // the service stops and clears the title.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        reportError(getString(R.string.error_general));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * The error message goes out by broadcast; nowPlayingText keeps the last title.
     */
    private void reportError(String message) {
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    /**
     * The state is copied into the playlist object, so every holder of that same object sees it.
     * The broadcast is sent even when the state has not changed.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    private void setNowPlayingText(String text) {
        // Null becomes an empty string, so the getter and the broadcast never carry null.
        nowPlayingText = text != null ? text : "";
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private android.app.Notification buildNotification() {
        // From API 26 a notification needs a channel; creating one that already exists with the
        // same values does nothing, so calling this for each track is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // setOngoing keeps the user from swiping the notification away while the service is in the
        // foreground.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is loaded, playing or paused.
     */
    public boolean hasTrack() {
        // Also true while Preparing.
        return state != PlaybackState.Stopped;
    }

    /**
     * True when the current track comes over the network rather than from a file here.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The position in milliseconds, or -1 without a started track.
     */
    public int getPosition() {
        // Before preparation ends and after release there is no valid position, hence -1.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Takes the current track back to its start.
     */
    public void resetPosition() {
        // Only a started player can seek; the broadcast lets listeners reset their position
        // display to 0.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(0);
            broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", 0));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Setting false makes onPlaylistLoaded ignore a pending load.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens build their command intents from these getters instead of the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
