/*
 * Drives AudioService directly through onStartCommand with a three-track playlist. Time then
 * passes on the main looper's clock so that Robolectric's media player ends tracks or raises
 * errors. Each test sets the list's repeat or shuffle mode before play hands that same Playlist
 * object to the service, so the list's current index shows where the service moved. A play request
 * for a playlist the service lacks goes through a saved file and a load intent.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * AudioService's rules: how it moves through a playlist with the repeat and shuffle modes, what a
 * player error does, and a play request for a playlist it does not hold yet.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceRulesTest {
    /**
     * Prefix of every extra key the service reads, completed with names such as TRACK_INDEX or
     * PLAYLIST_ID.
     */
    private static final String EXTRA = "com.mivorio.dev241078.app226678.extra.";

    private StationHarness harness;
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() throws Exception {
        harness = StationHarness.create();
        service = harness.audioService;
        // The three uris differ only in the trailing query digit, so each track is a distinct
        // entry at index 0, 1 or 2.
        String track = "http://127.0.0.1:8000/files/silence.mp3?";
        list = new Playlist.PlaylistExpander("rules", "Rules")
                .expand(new String[] {track + 0, track + 1, track + 2}, null, null, null).build();
    }

    @Test
    public void repeatOffMovesOnAndStopsAtTheEnd() {
        // Starting at the middle track gives one move to the last track, then a second end with
        // nothing after it.
        play(1);
        endTrack();
        assertPlaying(2);
        endTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatAllWrapsAtTheEnd() {
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 2 is the last track, so its end wraps to 0 only because of ALL_TRACKS.
        play(2);
        endTrack();
        assertPlaying(0);
    }

    @Test
    public void repeatOneRepeatsAtTheEndButNextMovesOn() {
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1);
        // ONE_TRACK replays index 1 when it ends, while an explicit next still steps on to 2.
        endTrack();
        assertPlaying(1);
        command(new Intent(AudioService.ACTION_NEXT));
        assertPlaying(2);
    }

    @Test
    public void shufflePicksAnotherTrack() {
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        play(0);
        command(new Intent(AudioService.ACTION_NEXT));
        // Only that the index moved off 0 is checked, since shuffle may land on either other
        // track.
        assertNotEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorBroadcastsErrorAndStops() {
        // Every data source gets a 60000 ms track with an error scheduled 1000 ms in.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        // A one-element array lets the anonymous receiver write the message back to the test.
        final String[] message = new String[1];
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                message[0] = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
        }, new IntentFilter("com.mivorio.dev241078.app226678.broadcast.ERROR"));
        play(0);
        // Two seconds of main looper time pass the 1000 ms error offset, so the error has fired
        // and its broadcast has been delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(harness.app.getString(R.string.error_general), message[0]);
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlays() throws Exception {
        // The playlist is saved first so that the load intent sent with the play request has a
        // file to read.
        new Playlist.PlaylistLoader(list).save(harness.app, "rules.json");
        Intent load = Shoutcastradio_1599840314_8d50727fce_PlaylistManager.createLoadIntent(harness.app, "rules.json");
        // The play request names a playlist id the service does not hold and carries a
        // PendingIntent for the PlaylistManager load, instead of the playlist itself.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(EXTRA + "PLAYLIST_ID", "rules")
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(harness.app, 0, load, 0)), 0, 1);
        // Nothing plays until the load has run and the harness has let its result reach the
        // service.
        assertFalse(service.isPlaying());
        harness.settle();
        assertEquals("rules", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    private void play(int index) {
        // Hands over the very Playlist object the test changes, so mode changes made before play
        // reach the service.
        service.setPlaylist(list);
        command(new Intent(AudioService.ACTION_PLAY).putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private void command(Intent intent) {
        // Every command uses start id 1. The idle then runs whatever the command posted to the
        // main thread.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the playing minute run out; the next track, if any, starts and keeps playing.
     */
    private void endTrack() {
        // 61 seconds of main looper time, one second past a minute, so the current track finishes
        // and whatever follows it has begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    private void assertPlaying(int index) {
        assertEquals(index, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
