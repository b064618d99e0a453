/*
 * Runs every test once per station name in the parameter list, giving each run a fresh
 * StationHarness, the station screen opened from the launcher, and the harness's AudioService to
 * check playback state. Tests act through helpers that click a view, pick a menu item or tap a
 * list row, then call harness.settle() before asserting, so each check reads state after the
 * action is handled. The class-wide server must already be up when any harness is created. Colour
 * checks work out contrast ratios from the colours the views actually use.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A station's player controls, opened from the launcher and driving the bound AudioService: the
 * first station on the launcher and the two screens written around their own callbacks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationPlaybackTest {
    /**
     * The name pattern "{0}" labels each run with its station string, so a failure shows which
     * station broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // Each row holds one value, passed in order to the constructor's single String parameter.
        return Arrays.asList(new Object[][] {
                {"Shoutcastradio_1599840314_8d50727fce"},
                {"Radio83700"},
                {"Shoutcastradio_1599840119_0a5ea5650f"},
        });
    }

    private final String station;
    /**
     * Replaced in openStation before every test, so no player state carries over between tests.
     */
    private StationHarness harness;
    private Activity screen;
    private AudioService service;

    /**
     * Runs once for the class, before any instance is built or any openStation call.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StationHarness.startServer();
    }

    public StationPlaybackTest(String station) {
        this.station = station;
    }

    @Before
    public void openStation() throws Exception {
        harness = StationHarness.create();
        service = harness.audioService;
        screen = harness.openFromLauncher(station);
    }

    @Test
    public void playButtonPlays() throws Exception {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseButtonPausesAndPlayResumes() throws Exception {
        click(R.id.play);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopButtonAndMenuStop() throws Exception {
        click(R.id.play);
        // The first stop uses the button; play is pressed again so the menu's stop item is checked
        // from a playing state, not an already stopped one.
        click(R.id.stop);
        assertTrue(service.isStopped());
        click(R.id.play);
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousMoveTheServicesTrack() throws Exception {
        // Tapping row 1 makes the service's playlist current at index 1, so next should give 2 and
        // prev should give back 1.
        tapRow(1);
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveTheLocalIndexWhileTheServiceHasAnotherList() throws Exception {
        // The service is given a different playlist, so the screen's next and prev are expected to
        // leave the service stopped while the screen ends with row 0 activated.
        Playlist other = new Playlist();
        other.id = "other";
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertTrue(service.isStopped());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        tapRow(1);
        assertTrue(service.isPlaying());
        // assertSame checks that the service holds the very item object at index 1, not an equal
        // copy.
        assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void tappingAnotherRowWhilePausedPlaysThatRow() throws Exception {
        tapRow(1);
        click(R.id.pause);
        tapRow(2);
        assertTrue(service.isPlaying());
        assertSame(service.getPlaylist().getItem(2), service.getCurrentItem());
    }

    @Test
    public void statusTitleShowsNowPlayingNoTrackAndErrorTexts() throws Exception {
        tapRow(1);
        // The title is saved while playing, because after stop the track title view shows the
        // no-track text instead.
        String title = service.getCurrentItem().title;
        assertEquals(title, text(R.id.track_title));
        click(R.id.stop);
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Robolectric's media player shadow throws the IOException when it is given this item's
        // data source, so the next play fails and the title view shows the missing-file text built
        // from the saved title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.getCurrentItem().uri), new IOException());
        click(R.id.play);
        assertEquals(screen.getString(R.string.missing_media_file, title), text(R.id.track_title));
    }

    @Test
    public void timeTextFollowsThePosition() throws Exception {
        click(R.id.play);
        // Advances the main looper's clock by 3.5 seconds; the expected "0:03" means the display
        // shows whole seconds only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void timeBlinksWhilePaused() throws Exception {
        click(R.id.play);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // After 500 ms the paused time text is hidden, and after another 500 ms it shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void menuSetsShuffleAndRepeat() throws Exception {
        // The playlist is read once, so every mode below is asserted on that same object as the
        // menu changes it.
        Playlist list = service.getPlaylist();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, list.repeatMode);
    }

    @Test
    public void indicatorsTurnOnShuffleAndRepeatOne() throws Exception {
        // From the starting state, one tap on each indicator should turn on shuffle and set repeat
        // to one track, each with its own toast.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackToastsNoCurrentTrack() throws Exception {
        // No row has been played yet, so the screen has no current track to scroll to.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuHasNoShareWithoutTheStationsShareFlag() {
        // Checking that stop is present first shows the menu was built, so the missing share item
        // is a real absence.
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.stop));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
    }

    @Test
    public void toolbarAndPlayerBarTextsReadClearly() throws Exception {
        // A row is played first so the player bar shows a track title and time.
        tapRow(0);
        int toolbar = ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor();
        int bar = ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor();
        Toolbar toolbarView = (Toolbar) screen.findViewById(R.id.toolbar);
        ArrayList<View> titles = new ArrayList<View>();
        // Finds the view that draws the toolbar title by matching the title text; the first match
        // is taken as that TextView.
        toolbarView.findViewsWithText(titles, toolbarView.getTitle(), View.FIND_VIEWS_WITH_TEXT);
        // 4.5 to 1 is the minimum ratio required here for each text against its background.
        assertTrue(contrast(toolbar, ((TextView) titles.get(0)).getCurrentTextColor()) >= 4.5);
        assertTrue(contrast(bar, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor()) >= 4.5);
        assertTrue(contrast(bar, ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor()) >= 4.5);
    }

    /**
     * The contrast ratio of two opaque colours, as the web's accessibility guidelines count it.
     */
    private static double contrast(int background, int foreground) {
        // Adding 0.05 to both luminances keeps the ratio finite when one colour is black: white on
        // black gives 1.05 / 0.05 = 21, the top of the 1 to 21 range.
        double a = luminance(background) + 0.05;
        double b = luminance(foreground) + 0.05;
        // Max over min makes the result the same whichever argument is background or foreground.
        return Math.max(a, b) / Math.min(a, b);
    }

    private static double luminance(int color) {
        // Only the red, green and blue channels are read; alpha is ignored.
        double[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            // rgb is a double array, so this is real division, giving a channel from 0.0 to 1.0.
            double c = rgb[i] / 255;
            // Converts the sRGB channel to linear light: 0 stays 0, and 255 gives pow(1.055 /
            // 1.055, 2.4) = 1.
            rgb[i] = c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }
        // The weights add up to 1, so pure white gives a luminance of 1 and pure black gives 0.
        return 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // settle runs after every click so the work the click posted is done before the caller
        // asserts.
        harness.settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        harness.settle();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // may only ask for rows on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) throws Exception {
        row(position).performClick();
        harness.settle();
    }

    private String text(int id) {
        // Converts the view's current text to a String so it can be compared with assertEquals.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
