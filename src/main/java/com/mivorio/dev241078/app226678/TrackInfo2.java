/*
 * Fields are public and mutable; every counter starts at 0 and songTitle at "".
 */
package com.mivorio.dev241078.app226678;

/**
 * A live stream's status as its SHOUTcast v1 server reports it on /7.html. Status 0 is offline,
 * any other value online. empty() is the one shared "no info" value; the screens compare against
 * it by identity.
 */
public class TrackInfo2 {
    /**
     * Built once with the defaults, so empty() reports status 0 and songTitle "".
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when the server names no song.
     */
    public String getSongTitle() {
        // Guards against a null that a caller may assign to the public field.
        return songTitle != null ? songTitle : "";
    }
}
