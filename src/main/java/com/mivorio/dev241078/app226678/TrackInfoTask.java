/*
 * Shares one static tag reader among the track info fetches, which are AsyncTasks that report no
 * progress. readTags fills a TrackInfo from the title, artist, album and year keys of a retriever
 * whose data source is already set.
 */
package com.mivorio.dev241078.app226678;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track info fetches, so a screen can hold whichever one runs and cancel it.
 * A cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads title, artist, album and year from a retriever whose data source is set; null when the
     * file has none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One present tag is enough to return the info, and the missing fields stay null, so a
        // reader must check each field on its own.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }
}
