/*
 * Holds a station's tracks as AudioItems with a current index, and next and previous move that
 * index according to the shuffle and repeat modes. PlaylistExpander builds a playlist from
 * resource arrays: it can fetch remote playlist files, and build then copies its settings and
 * tracks into a new Playlist. PlaylistLoader stores one playlist as a JSON file and reads it back.
 * Both nested classes use the shared readAll to turn a stream into text.
 */
package com.mivorio.dev241078.app226678;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with the current position and the order it is played in.
 */
public class Playlist {
    /**
     * Read only by next; previous steps back in list order in either mode.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is a move the user asked for; AUTOMATIC follows the end of a track, and only then
     * does ONE_TRACK repeat the same track.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public String id;
    public String title;
    public String folder;
    public String author;
    public String album;
    public String genre;
    public String imageUrl;
    public String description;
    public String copyright;
    public String link;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * New playlists start stopped, with repeat off and in list order.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Private, so only build and load in this file fill it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no track. setCurrentIndex stores any value unchecked, and the getters then return
     * null for a value outside the list.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

    /**
     * Called before two playlists are compared; the comparisons need no preparation.
     */
    public static void prepare() {
    }

    /**
     * True when any entry of the arrays is a playlist file to expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // A type missing for index i is passed to Type.of as an empty string, which leaves the
            // file to decide.
            if (AudioItem.Type.of(i < types.length ? types[i] : "", files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // So -1 is never reported as current, even while no track is selected.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match by isSameAs wins, so duplicates always resolve to the earlier index.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact, case-sensitive match; a null uri argument finds nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and returns false when there is none. Shuffle picks another track
     * at random. At the end of the list ALL_TRACKS starts over; ONE_TRACK keeps the track when the
     * previous one ended by itself.
     */
    public boolean next(AdvanceMode mode) {
        // An empty list moves nowhere and leaves the index as it was.
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats; a manual next under ONE_TRACK falls through and
        // really moves.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With a single track, shuffle falls back to list order, where only ALL_TRACKS selects
        // that track again once it is current.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // One value fewer is drawn when a track is current, and values at or past it are
            // shifted up, so the current track is never picked again. Example: with 5 tracks and
            // current 2, nextInt(4) gives 0 to 3, mapped to 0, 1, 3 or 4 with equal chance.
            // Shuffle always returns true, whatever repeatMode says.
            int index = random.nextInt(isValidIndex(currentIndex) ? items.size() - 1 : items.size());
            currentIndex = isValidIndex(currentIndex) && index >= currentIndex ? index + 1 : index;
            return true;
        }
        // From -1 this selects the first track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        // At the end with no repeat, the index stays on the last track.
        return false;
    }

    /**
     * Moves to the previous track; before the first one ALL_TRACKS wraps to the last.
     */
    public boolean previous() {
        // previous ignores shuffle and ONE_TRACK and steps back in list order.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // From index 0 or -1, ALL_TRACKS wraps to the last track; otherwise nothing changes.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Same station list: the ids are equal.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same list in every track, not only the same station.
     */
    public boolean matches(Playlist other) {
        // Checked first, so a playlist always matches itself even with a null id.
        if (other == this) {
            return true;
        }
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Order counts: the same tracks in another order do not match.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from a station's four resource arrays, expanding the entries that are
     * playlist files on a server into the streams they list.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String assetPath;
        public String author;
        public String album;
        public String genre;
        public String imageUrl;
        public String description;
        public String copyright;
        public String link;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;

        /**
         * The context is not used; every field keeps its default until it is set.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Takes the tracks as the arrays list them, without expanding any.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            // No network is used here and the running flags stay untouched, so isPending still
            // returns true afterwards.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.of(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Fetches each playlist entry from its server and puts the streams it lists in its place;
         * the other entries are taken as they are. When an entry cannot be fetched or the expander
         * was cancelled, build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the loop, so isRunning reports true while fetches are in progress.
            started = true;
            try {
                // cancel() is seen only between entries; a fetch already under way runs until its
                // timeout or its end.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.of(at(types, i), files[i]);
                    if (type != AudioItem.Type.PLAYLIST) {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                        continue;
                    }
                    // A failed fetch throws out of the loop, so later entries are skipped. Tracks
                    // added so far stay in the list, but build then returns null.
                    List<String> streams = parsePlaylistFile(fetch(files[i]));
                    for (int j = 0; j < streams.size(); j++) {
                        // Example: an entry titled T whose file lists three streams adds T 1, T 2
                        // and T 3. One stream keeps the plain title T, and an empty file adds
                        // nothing.
                        String streamTitle = streams.size() > 1 ? at(titles, i) + " " + (j + 1) : at(titles, i);
                        tracks.add(new AudioItem(streams.get(j), streamTitle, at(descriptions, i),
                                AudioItem.Type.LIVE_STREAM));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // Set in finally, so isRunning turns false after a failure as well.
                finished = true;
            }
            return this;
        }

        /**
         * The stream addresses a .pls ("FileN=" lines) or .m3u (lines that are not comments)
         * file lists, in order.
         */
        static List<String> parsePlaylistFile(String text) {
            List<String> streams = new ArrayList<String>();
            // Splits on LF or CRLF, so files with either line ending parse alike.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                // This needs a case-insensitive File prefix with at least one character before
                // '=', so File1=X gives X. Other key=value lines such as Title1= or
                // NumberOfEntries=, [playlist] headers, # comments and blank lines are skipped,
                // and any remaining line is taken whole as an m3u entry.
                if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4) {
                    streams.add(line.substring(line.indexOf('=') + 1).trim());
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                        && line.indexOf('=') == -1) {
                    streams.add(line);
                }
            }
            return streams;
        }

        private static String fetch(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Ten-second limits on connecting and on each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                // The body is decoded as UTF-8 whatever charset the server names.
                return readAll(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            } finally {
                // Disconnected in finally, so an error response also releases the connection.
                connection.disconnect();
            }
        }

        public Playlist build() {
            // Null means no usable playlist; this result does not tell a failure from a cancel,
            // but isCancelled does.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = assetPath;
            playlist.author = author;
            playlist.album = album;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.copyright = copyright;
            playlist.link = link;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Items are added to the new playlist's own list, so each build returns a separate
            // Playlist whose index starts at -1.
            playlist.items.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        private static String at(String[] values, int index) {
            // A null or shorter array yields an empty string for the missing index.
            return values != null && index < values.length ? values[index] : "";
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder; timestamp is the
     * file's time of last change, read by load.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that another thread can poll the state, or set it to CANCELLED, during a
         * load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        /**
         * Set by the constructor for save, or replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            // A missing file sets FAILED and throws FileNotFoundException before anything is read.
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            try {
                // Taken before parsing, so it is set even when the file turns out to be bad.
                timestamp = file.lastModified();
                JSONObject json = new JSONObject(readAll(new InputStreamReader(new FileInputStream(file), "UTF-8")));
                Playlist loaded = new Playlist();
                // optString with a null fallback returns null for a key that save left out, which
                // is how save's null fields come back as null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.author = json.optString("author", null);
                loaded.album = json.optString("album", null);
                loaded.genre = json.optString("genre", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                // Restored as saved, with no check against the number of tracks read.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                // A missing tracks array, uri or type throws JSONException, which becomes FAILED
                // and an IOException naming the file. A missing title or description reads as an
                // empty string.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.items.add(new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type"))));
                }
                // When state is set to CANCELLED while the load runs, the file is still parsed,
                // but the previous playlist is kept and the state stays CANCELLED.
                if (state != LoaderState.CANCELLED) {
                    playlist = loaded;
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + file.getPath(), e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // In org.json, put with a null value removes the key, so null fields are simply
                // absent from the file.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("author", playlist.author);
                json.put("album", playlist.album);
                json.put("genre", playlist.genre);
                json.put("imageUrl", playlist.imageUrl);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // A null track title or description is dropped the same way and reads back as
                    // an empty string through optString.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("tracks", tracks);
                OutputStreamWriter writer = new OutputStreamWriter(
                        new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                // DONE is set only after the writer has closed.
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * The context is not used; the result is null until a playlist is passed in or loaded.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    private static String readAll(InputStreamReader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        try {
            StringBuilder text = new StringBuilder();
            // Reads 4096 chars at a time until the end of the stream, and closes the reader, and
            // with it the underlying stream, even on error.
            char[] buffer = new char[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            in.close();
        }
    }
}
