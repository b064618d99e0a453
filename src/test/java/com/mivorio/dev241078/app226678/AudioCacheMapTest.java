/*
 * Checks AudioCacheMap with real files in a temporary folder, so a deletion can be seen on disk,
 * and with a callback that records each deletion by key and success flag. Entries are made through
 * the setters alone, and an entry made only by setState has no file path. The tests cover eviction
 * once the map is over its size, entries that stay while busy or while being changed, and merging
 * a newer map into a loaded one.
 */
package com.mivorio.dev241078.app226678;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The size and eviction rules of AudioCacheMap, and how two maps merge.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the callback as "key success", so a single deletion of b that removed its file
     * reads "[b true]".
     */
    private final List<String> deleted = new ArrayList<String>();

    private AudioCacheMap newMap(int size) {
        return new AudioCacheMap(size, new AudioCacheMap.CacheDeleteCallback() {
            @Override
            public void onDelete(String key, String path, boolean success) {
                deleted.add(key + " " + success);
            }
        });
    }

    /**
     * Makes an entry look fully downloaded: a real empty file, its path, complete and DOWNLOADED,
     * which is what the eviction test expects to be removed together with the entry.
     */
    private File cached(AudioCacheMap map, String key) throws IOException {
        File file = folder.newFile(key + ".mp3");
        map.setFilePath(key, file.getPath());
        map.setComplete(key, true);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        return file;
    }

    @Test
    public void overItsSizeTheLeastRecentlyUsedEntryGoesWithItsFile() throws IOException {
        AudioCacheMap map = newMap(2);
        File first = cached(map, "a");
        File second = cached(map, "b");
        // Changing a's state makes b the least recently used entry
        map.setState("a", CacheItem.CacheState.READY);

        // A third key takes the map over its size of 2, so one entry must go. a was just touched
        // and c is the one being added, which leaves b.
        map.setState("c", CacheItem.CacheState.NONE);

        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("c"));
        assertTrue(first.exists());
        assertFalse(second.exists());
        assertEquals("[b true]", deleted.toString());
    }

    @Test
    public void busyEntriesAndTheEntryBeingChangedStay() {
        AudioCacheMap map = newMap(1);
        // With size 1, a QUEUED and b DOWNLOADING both stay even though the map then holds two
        // entries.
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("b", CacheItem.CacheState.DOWNLOADING);
        // a is no longer queued, yet it is the entry being changed, so it is kept while the map is
        // still over its size.
        map.setState("a", CacheItem.CacheState.CANCELLED);
        assertTrue(map.hasItem("a") && map.hasItem("b"));

        // Changing b leaves a, which is cancelled and not being changed, as the entry to evict,
        // and that brings the map back to one entry.
        map.setState("b", CacheItem.CacheState.DOWNLOADED);

        assertFalse(map.hasItem("a"));
        assertTrue(map.hasItem("b"));
        // a had no file, so there was nothing to delete or report
        assertTrue(deleted.isEmpty());
    }

    @Test
    public void mergeKeepsTheNewerEntryButNotAtTheCostOfAFile() throws IOException {
        AudioCacheMap loaded = newMap(10);
        File file = cached(loaded, "a");
        AudioCacheMap current = newMap(10);
        // The current map's entries are the newer ones. Its a has only a state, while the loaded a
        // has a file and is complete.
        current.setState("a", CacheItem.CacheState.PLAYING);
        current.setState("b", CacheItem.CacheState.QUEUED);

        // Merging into loaded gives a the PLAYING state from current but keeps its file path and
        // complete flag. b, held only by current, is added.
        loaded.merge(current);

        CacheItem item = loaded.getItem("a");
        assertEquals(CacheItem.CacheState.PLAYING, item.state);
        assertTrue(item.complete);
        assertEquals(file.getPath(), loaded.getFilePath("a"));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("b"));
    }
}
