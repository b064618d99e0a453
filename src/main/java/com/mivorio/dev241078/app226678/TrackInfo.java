/*
 * Plain holder with public mutable fields and no behaviour; every field starts null.
 */
package com.mivorio.dev241078.app226678;

/**
 * Tags of an audio file, as AssetInfoTask and RemoteInfoTask read them; a tag the file lacks is
 * null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
