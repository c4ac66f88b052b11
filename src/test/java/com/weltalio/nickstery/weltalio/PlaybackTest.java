/*
 * Plays the user's tracks end to end. It taps rows built by the list adapters, then checks
 * Player's MediaPlayer, whose Robolectric shadow makes every track 200 s long, along with the
 * controller views and the system notification. waitForPlaying accepts only a player that is
 * playing and whose data source is the expected URL or file path, so each step waits for the right
 * track, not for any playback.
 */
package com.weltalio.nickstery.weltalio;

import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing rows through AudioListAdapter, Player and Notification.
 */
public class PlaybackTest extends AppTest {

    void tap(ListView list, int position) {
        // row builds the view through the adapter, so the click reaches the adapter's own handler.
        row(list, position).performClick();
    }

    void waitForPlaying(String source) {
        // The shadow keeps the source as a DataSource, so the expected URL or path is converted
        // the same way before comparing.
        waitFor(() -> activity.player.getMediaPlayer() != null && activity.player.getMediaPlayer().isPlaying()
                && DataSource.toDataSource(source).equals(shadowOf(activity.player.getMediaPlayer()).getDataSource()));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int playPauseImage() {
        // The shadow records which resource the button's drawable came from, which tells the play
        // image from the pause image.
        return shadowOf(((ImageButton) activity.findViewById(R.id.playPause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingARowPlaysItWithControllerAndNotification() {
        startSignedIn();
        tap(tab1List(), 0);
        waitForPlaying(stub.url() + "/media/tone_a.wav");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controller).getVisibility());
        assertEquals("Белые ночи", text(R.id.controllerTrackName));
        assertEquals("0:03", text(R.id.controllerDuration));
        // The seek bar's max is the duration in ms: 200000 from the shadow's media info.
        assertEquals(200000, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        waitFor(() -> notificationView() != null);
        assertEquals("Белые ночи", ((TextView) notificationView().findViewById(R.id.trackName)).getText().toString());
    }

    @Test
    public void lyricsOrThePlaceholderShow() {
        startSignedIn();
        tap(tab1List(), 0);
        waitFor(() -> text(R.id.lyrics).startsWith("Белые ночи над тихой рекой"));
        tap(tab1List(), 1);
        // Row 1's track has no lyrics, so the placeholder text shows.
        waitFor(() -> text(R.id.lyrics).equals("Текст песни отсутствует"));
    }

    @Test
    public void tappingThePlayingRowOrPlayPauseToggles() {
        startSignedIn();
        tap(tab1List(), 0);
        waitForPlaying(stub.url() + "/media/tone_a.wav");
        waitFor(() -> activity.n != null && activity.n.rw != null);
        // Tapping the row that is already playing pauses it rather than restarting it.
        tap(tab1List(), 0);
        assertFalse(activity.player.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.play, playPauseImage());
        activity.findViewById(R.id.playPause).performClick();
        assertTrue(activity.player.getMediaPlayer().isPlaying());
        assertEquals(R.drawable.pause, playPauseImage());
        waitFor(() -> notificationView().findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.playPause).performClick();
        assertFalse(activity.player.getMediaPlayer().isPlaying());
        waitFor(() -> notificationView().findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nextAndPreviousWrapAroundAndATrackEndMovesOn() {
        startSignedIn();
        tap(tab1List(), 2);
        waitForPlaying(stub.url() + "/media/tone_e.wav");
        waitFor(() -> activity.n != null);
        // Pauses first, so the pause image after next shows that next also resumes playback.
        tap(tab1List(), 2);
        activity.findViewById(R.id.nextButton).performClick();
        // Next from the last of the three rows wraps to the first (id 101); previous from there
        // wraps back to 103.
        assertEquals("101", activity.playing_id);
        assertEquals(R.drawable.pause, playPauseImage());
        assertEquals("Белые ночи", text(R.id.controllerTrackName));
        activity.findViewById(R.id.prevButton).performClick();
        assertEquals("103", activity.playing_id);
        waitForPlaying(stub.url() + "/media/tone_e.wav");
        // Running the looper past the 200 s duration completes the track, and completion moves on
        // to the next one, wrapping to 101.
        ShadowLooper.idleMainLooper(201, TimeUnit.SECONDS);
        assertEquals("101", activity.playing_id);
    }

    /**
     * Threads running the seek bar's polling loop.
     */
    static long pollers() {
        // Counts threads that have any frame inside one of Player's inner classes.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(Player.class.getName() + "$"))).count();
    }

    @Test
    public void onlyThePlayingTracksSeekBarLoopKeepsRunning() throws Exception {
        long before = pollers();
        startSignedIn();
        tap(tab1List(), 0);
        waitForPlaying(stub.url() + "/media/tone_a.wav");
        tap(tab1List(), 1);
        waitForPlaying(stub.url() + "/media/tone_c.wav");
        settle();
        // Starting a second track must end the first track's loop, leaving at most one more
        // polling thread than before.
        waitFor(() -> pollers() <= before + 1);
    }

    @Test
    public void movingTheSeekBarSeeksAndPlaybackMovesIt() {
        startSignedIn();
        tap(tab1List(), 0);
        waitForPlaying(stub.url() + "/media/tone_a.wav");
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        // Calls the listener with fromUser true, as a drag would; the bar then follows playback
        // from 60000 ms onward.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        waitFor(() -> activity.player.getMediaPlayer().getCurrentPosition() >= 60000 && seekBar.getProgress() >= 60000);
    }

    @Test
    public void notificationButtonsReachThePlayer() {
        startSignedIn();
        tap(tab1List(), 0);
        waitForPlaying(stub.url() + "/media/tone_a.wav");
        waitFor(() -> notificationView() != null);
        notificationView().findViewById(R.id.next).performClick();
        waitFor(() -> "102".equals(activity.playing_id));
        notificationView().findViewById(R.id.prev).performClick();
        waitFor(() -> "101".equals(activity.playing_id));
        // play/pause acts only once the track is past 20 ms
        waitFor(() -> activity.player.getMediaPlayer().getCurrentPosition() > 20);
        notificationView().findViewById(R.id.pause).performClick();
        waitFor(() -> !activity.player.getMediaPlayer().isPlaying());
        // The close button stops the player, hides the controller and removes notification 1.
        notificationView().findViewById(R.id.closeOnFlash).performClick();
        waitFor(() -> activity.findViewById(R.id.controller).getVisibility() == View.GONE);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.player.getMediaPlayer()).getState());
        assertNull(notificationView());
    }

    @Test
    public void favouritesPlayFromTheStandInAndDownloadsFromTheirFile() {
        startSignedIn();
        // Row 2 (id 103) is a favourite but not downloaded, so its favourites row plays from the
        // server URL.
        row(tab1List(), 2).findViewById(R.id.favoriteImg).performClick();
        ListView favourites = (ListView) activity.tab2.getView();
        waitForTitles(favourites, "Morning Tide");
        tap(favourites, 0);
        waitForPlaying(stub.url() + "/media/tone_e.wav");

        row(tab1List(), 0).findViewById(R.id.imageView2).performClick();
        ListView downloads = (ListView) activity.tab3.getView();
        waitForTitles(downloads, "Белые ночи");
        tap(downloads, 0);
        waitForPlaying(Environment.getExternalStorageDirectory().getAbsolutePath() + "/weltalio/101.mp3");

        // Once 103 is also downloaded, the same favourites row plays the local 103.mp3 instead.
        row(tab1List(), 2).findViewById(R.id.imageView2).performClick();
        waitForTitles(downloads, "Белые ночи", "Morning Tide");
        tap(favourites, 0);
        waitForPlaying(Environment.getExternalStorageDirectory().getAbsolutePath() + "/weltalio/103.mp3");
    }

    @Test
    public void aFavouriteNoLongerOnVkPlaysNothing() throws Exception {
        startSignedIn();
        listATrackVkDoesNotHave();
        row(tab1List(), 0).findViewById(R.id.favoriteImg).performClick();
        ListView favourites = (ListView) activity.tab2.getView();
        waitForTitles(favourites, "Такого файла");
        tap(favourites, 0);
        // The favourite's URL is not served, so after a second of looping nothing is playing.
        settle();
        assertFalse(activity.player.getMediaPlayer().isPlaying());
    }
}
