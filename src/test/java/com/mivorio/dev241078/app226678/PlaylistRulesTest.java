/*
 * Checks the load rule by saving a playlist built from the station's resource arrays, then running
 * the manager's load synchronously for each chosen file time and max age. After each run the test
 * reads the status the manager stored. The expander rule is checked by handing parsePlaylistFile
 * three playlist texts and comparing the streams it returns.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The rules the playlist jobs rest on: how old a saved playlist may be when the PlaylistManager
 * loads it, and which lines of a playlist file the expander takes as streams.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static final String FILE = "Shoutcastradio_1599840314_8d50727fce_playlist.json";
    private static final long HOUR = 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadTakesASavedPlaylistOnlyWithinItsMaxAge() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("station", "Station").fromResources(app,
                R.array.Shoutcastradio_1599840314_8d50727fce_track_files,
                R.array.Shoutcastradio_1599840314_8d50727fce_track_titles,
                R.array.Shoutcastradio_1599840314_8d50727fce_track_descriptions,
                R.array.Shoutcastradio_1599840314_8d50727fce_track_types).build();
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        long now = System.currentTimeMillis();

        // One hour old under a 24-hour limit is FRESH, and the loaded playlist becomes the shared
        // one.
        assertEquals(PlaylistStatus.FRESH, load(file, now - HOUR, 24 * HOUR));
        assertTrue(Shoutcastradio_1599840314_8d50727fce_PlaylistManager.getSharedPlaylist().matches(playlist));
        assertEquals(PlaylistStatus.STALE, load(file, now - 25 * HOUR, 24 * HOUR));
        // A max age of 0 accepts even the 25-hour-old file.
        assertEquals(PlaylistStatus.FRESH, load(file, now - 25 * HOUR, 0));
        // A modified time an hour in the future counts as STALE, not fresh.
        assertEquals(PlaylistStatus.STALE, load(file, now + HOUR, 24 * HOUR));

        FileOutputStream corrupt = new FileOutputStream(file);
        // Truncated JSON gives ERROR_LOADING, which is kept apart from the NOT_FOUND of the
        // missing file below.
        corrupt.write("{\"tracks\": [".getBytes("UTF-8"));
        corrupt.close();
        assertEquals(PlaylistStatus.ERROR_LOADING, load(file, now, 24 * HOUR));
        assertTrue(file.delete());
        assertEquals(PlaylistStatus.NOT_FOUND, load(file, now, 24 * HOUR));
    }

    @Test
    public void expanderTakesTheStreamsEachPlaylistFormatLists() {
        // PLS: only the FileN entries count. The key is matched without regard to case, spaces
        // around = are trimmed, and titles, lengths, counts and the version are skipped.
        assertEquals(Arrays.asList("http://a/1", "http://a/2"), Playlist.PlaylistExpander.parsePlaylistFile(
                "[playlist]\nNumberOfEntries=2\nFile1=http://a/1\nTitle1=One\nLength1=-1\nfile2 = http://a/2\nVersion=2\n"));
        // M3U with CRLF line ends: comment and blank lines are skipped, and the spaces around a
        // URL are trimmed.
        assertEquals(Arrays.asList("http://b/1", "http://b/2"), Playlist.PlaylistExpander.parsePlaylistFile(
                "#EXTM3U\r\n#EXTINF:-1,One\r\nhttp://b/1\r\n\r\n  http://b/2  \r\n"));
        // Mixed input with a leading blank line, a comment, a bare URL line and an empty value.
        // The = inside a title does not make it a stream.
        assertEquals(Arrays.asList("http://c/1", "http://c/2"), Playlist.PlaylistExpander.parsePlaylistFile(
                "  \n[playlist]\n# note\nFile1=http://c/1\nTitle1=x=y\nhttp://c/2\nNumberOfEntries=\n\n"));
    }

    private PlaylistStatus load(File file, long lastModified, long maxAgeMillis) {
        // Sets the file age that the load compares against the max age.
        file.setLastModified(lastModified);
        Intent intent = Shoutcastradio_1599840314_8d50727fce_PlaylistManager.createLoadIntent(app, FILE);
        // The max age is passed as a long count of milliseconds.
        intent.putExtra("com.mivorio.dev241078.app226678.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Robolectric.buildIntentService(Shoutcastradio_1599840314_8d50727fce_PlaylistManager.class, intent)
                .create().handleIntent();
        // The status is read from what the manager stored, so each call sees the outcome of its
        // own run.
        return Shoutcastradio_1599840314_8d50727fce_PlaylistManager.readStatus(app);
    }
}
