/*
 * Checks DataBase's rules for one table that keeps favourites and downloads as separate rows. The
 * fixture inserts a favourite (1), a download (2), and track 3 twice, once as each kind. Each test
 * reads the result back through getIds, getAudio, getDownloadedUrl, isFavorite and isDownloaded.
 */
package com.weltalio.nickstery.weltalio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the one table that holds favourites and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {
    DataBase db;

    @Before
    public void open() {
        db = new DataBase(RuntimeEnvironment.getApplication(), DataBase.DATABASE_NAME, null, 1);
        // a favourite, a download, and a favourite that is also downloaded (two rows)
        db.insertTrack("1", "A", "Favourite", "0:01", "11", "1", "", "http://host/1", "0");
        // This row's lyrics id is null, and getAudio(0).get(0) returns it as null.
        db.insertTrack("2", "B", "Download", "0:02", null, "0", "", "/sd/weltalio/2.mp3", "1");
        db.insertTrack("3", "C", "Both", "0:03", "33", "1", "", "http://host/3", "0");
        db.insertTrack("3", "C", "Both", "0:03", "33", "0", "", "/sd/weltalio/3.mp3", "1");
    }

    @Test
    public void getAudioSplitsFavouritesFromDownloads() {
        assertEquals(Arrays.asList("1", "3"), db.getIds(1));
        assertEquals(Arrays.asList("2", "3"), db.getIds(0));
        assertEquals("/sd/weltalio/3.mp3", db.getDownloadedUrl("3").url);
        // Track 1 is only a favourite, so getDownloadedUrl returns an item whose id is null rather
        // than null itself.
        assertNull(db.getDownloadedUrl("1").id);
        assertNull(db.getAudio(0).get(0).lyrics_id);
    }

    @Test
    public void deleteTrackKeepsAFavouritesRowAndDropsOthers() {
        // Deleting 3 drops only its download row and keeps the favourite row; deleting 2 removes
        // its only row.
        db.deleteTrack("3");
        db.deleteTrack("2");
        assertEquals(Arrays.asList("1", "3"), db.getIds(1));
        assertTrue(db.getIds(0).isEmpty());
    }

    @Test
    public void unFavoriteTrackClearsTheFlagAndKeepsTheDownload() {
        // Unfavouriting 3 keeps its download row, so isDownloaded stays true and the download ids
        // are still 2 then 3.
        db.unFavoriteTrack("3");
        db.unFavoriteTrack("1");
        assertTrue(db.getIds(1).isEmpty());
        assertFalse(db.isFavorite("3"));
        assertTrue(db.isDownloaded("3"));
        assertEquals(Arrays.asList("2", "3"), db.getIds(0));
    }
}
