/*
 * Describes one playable entry by uri, title, description and Type, with optional tags and stream
 * details. Type.of picks the kind from a track_types name or from the form of the file name. EMPTY
 * is a shared sentinel, and isSameAs compares uri, title and type. Only some of the fields cross a
 * Parcel.
 */
package com.mivorio.dev241078.app226678;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry: a live stream, a remote file, an asset under the playlist folder, or a
 * playlist file on a server that expands into streams.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        LIVE_STREAM, REMOTE, ASSET, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named in a track_types entry ("stream", "remote", "asset" or "playlist"). An
         * empty name is taken from the file: a .pls or .m3u file is a playlist, a web address a
         * remote file, anything else an asset.
         */
        public static Type of(String name, String file) {
            if (name != null && name.length() > 0) {
                // A name that is neither "stream" nor, once upper-cased, a constant name makes
                // valueOf throw IllegalArgumentException; "live_stream" also maps to LIVE_STREAM.
                return "stream".equals(name) ? LIVE_STREAM : valueOf(name.toUpperCase(java.util.Locale.US));
            }
            String lower = file == null ? "" : file.toLowerCase(java.util.Locale.US);
            if (lower.endsWith(".pls") || lower.endsWith(".m3u")) {
                return PLAYLIST;
            }
            return lower.startsWith("http://") || lower.startsWith("https://") ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String uri;
    public Type type;
    public String artist;
    public String album;
    public String year;
    /**
     * How a stream is encoded, for the share text ("128k", "44.1 kHz", "stereo"); null when
     * unknown.
     */
    public String bitrate;
    public String sampleRate;
    public String channelText;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for "no item"; compared by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same; a single null does not.
        return first == null ? second == null : first.isSameAs(second);
    }

    public boolean isSameAs(AudioItem other) {
        // description and the tags play no part in the comparison.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // Everything but an asset counts as remote, playlists and live streams included.
        return type != Type.ASSET;
    }

    /**
     * A remote file can be saved whole; a live stream never ends.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isCacheable() {
        return isDownloadable();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel. bitrate, sampleRate and
        // channelText are not written, so an item read back has them null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads fill the constructor's arguments in the order uri, title,
            // description, because Java evaluates arguments left to right.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
