/*
 * Drives a row's favourite, download and delete icons end to end. It clicks a row view built by
 * Tab1's adapter, then waits for Tab2 or Tab3 to relist from the database. It checks the
 * activity's id lists and the icon visibility on the same row view. Downloads copy the stub
 * server's media into external storage, so the file's size and existence are checked directly.
 */
package com.weltalio.nickstery.weltalio;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The row's favourite, download and delete icons, through AudioListAdapter and DataBase.
 */
public class FavouritesDownloadsTest extends AppTest {
    ListView favourites() {
        // A tab's view is its ListView, since Tab2.onCreateView returns the list itself.
        return (ListView) activity.tab2.getView();
    }

    ListView downloads() {
        return (ListView) activity.tab3.getView();
    }

    @Test
    public void favouriteAndUnfavouriteARow() {
        startSignedIn();
        // Row 1 is the second of the user's tracks, id 102.
        View row = row(tab1List(), 1);
        row.findViewById(R.id.favoriteImg).performClick();
        waitForTitles(favourites(), "Дорога домой");
        assertEquals(Arrays.asList("102"), activity.favorite_ids);
        // The icons swap on the same row view object, without the list rebuilding it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.favoriteImgOr).getVisibility());

        row.findViewById(R.id.favoriteImgOr).performClick();
        waitForTitles(favourites());
        assertTrue(activity.favorite_ids.isEmpty());
        assertEquals(View.VISIBLE, row.findViewById(R.id.favoriteImg).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.favoriteImgOr).getVisibility());
    }

    @Test
    public void downloadAndDeleteARow() {
        File track = new File(Environment.getExternalStorageDirectory(), "weltalio/101.mp3");
        startSignedIn();
        View row = row(tab1List(), 0);
        // The download runs off the main thread, so the test first waits for Tab3 and then,
        // separately, for the row's delete icon.
        row.findViewById(R.id.imageView2).performClick();
        waitForTitles(downloads(), "Белые ночи");
        waitFor(() -> row.findViewById(R.id.deleteAudio).getVisibility() == View.VISIBLE);
        // The saved .mp3 is a byte-for-byte copy of tone_a.wav, so the lengths match.
        assertEquals(new File("stubs/media/tone_a.wav").length(), track.length());
        assertEquals(Arrays.asList("101"), activity.downloaded_ids);

        row.findViewById(R.id.deleteAudio).performClick();
        waitForTitles(downloads());
        assertFalse(track.exists());
        assertTrue(activity.downloaded_ids.isEmpty());
        waitFor(() -> row.findViewById(R.id.imageView2).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRowReusedDuringADownloadKeepsItsNewTracksIcons() throws Exception {
        startSignedIn();
        View row = row(tab1List(), 0);
        row.findViewById(R.id.imageView2).performClick();
        // Rebinds the same row view to track 1 while track 0 is still downloading, as ListView
        // recycling does. When the download finishes it must not switch the icons on the reused
        // view.
        tab1List().getAdapter().getView(1, row, tab1List());
        waitForTitles(downloads(), "Белые ночи");
        // Gives any late icon update time to land before the check.
        settle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageView2).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.deleteAudio).getVisibility());
    }

    @Test
    public void aFailedDownloadShowsTheToastAndRecordsNothing() {
        startSignedIn();
        // The stub server does not serve track 999's URL, so DownloadFromUrl throws before
        // creating a file.
        listATrackVkDoesNotHave();
        row(tab1List(), 0).findViewById(R.id.imageView2).performClick();
        waitFor(() -> "Возникла ошибка, возможно, недостаточно памяти на устройстве.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.downloaded_ids.isEmpty());
        assertTrue(activity.dbHelper.getAudio(0).isEmpty());
    }

    @Test
    public void favouritesAndDownloadsComeBackAfterARestart() {
        startSignedIn();
        row(tab1List(), 2).findViewById(R.id.favoriteImg).performClick();
        row(tab1List(), 0).findViewById(R.id.imageView2).performClick();
        waitForTitles(downloads(), "Белые ночи");
        // The new start reads both lists back from the database, so nothing is carried over in
        // memory.
        activity.finish();

        start(ANNA);
        waitForTitles(favourites(), "Morning Tide");
        waitForTitles(downloads(), "Белые ночи");
        assertEquals(Arrays.asList("103"), activity.favorite_ids);
        assertEquals(Arrays.asList("101"), activity.downloaded_ids);
    }
}
