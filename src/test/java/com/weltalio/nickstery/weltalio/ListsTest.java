/*
 * Exercises the list-loading paths through the real activity and Requests against the VK stub
 * server. It covers sign-in, the user's music at startup, the search, recommendations and popular
 * buttons, the profile, and a token the server does not know. Each test clicks a view and runs the
 * main looper until Tab1's list or the profile views show what is expected.
 */
package com.weltalio.nickstery.weltalio;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in, my music, search, recommendations, popular and the profile, against the stand-in.
 */
public class ListsTest extends AppTest {

    @Test
    public void signInStoresTheTokenAndOpensMyMusic() throws Exception {
        start(null);
        // A wrong password produces no Location header, so submitSignIn returns null and the page
        // asks again.
        assertNull(submitSignIn("anna", "wrong"));
        String redirect = submitSignIn("anna", "anna-pass");
        // Feeds the redirect to the WebViewClient as the WebView would. It must return true after
        // storing the token and starting the app.
        assertTrue(shadowOf(signInPage()).getWebViewClient().shouldOverrideUrlLoading(signInPage(), redirect));
        assertEquals(ANNA, RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).getString("access_token", ""));
        // tab1List exists only after startApp has replaced the sign-in page.
        waitFor(() -> tab1List() != null);
        waitForTitles(tab1List(), "Белые ночи", "Дорога домой", "Morning Tide");
    }

    @Test
    public void myMusicListsTheUsersTracks() {
        startSignedIn();
        AudioListItem first = (AudioListItem) tab1List().getAdapter().getItem(0);
        assertEquals("Северный ветер", first.author);
        assertEquals("0:03", first.duration);
        // Track URLs come from the server's answer and point into its media folder.
        assertEquals(stub.url() + "/media/tone_a.wav", first.url);
    }

    @Test
    public void searchFindsByArtistOrTitle() {
        startSignedIn();
        ((EditText) activity.findViewById(R.id.searchQuery)).setText("lakeside");
        activity.findViewById(R.id.searchButton).performClick();
        waitForTitles(tab1List(), "Morning Tide", "Evening Rain");
    }

    @Test
    public void recommendationsListOtherTracks() {
        startSignedIn();
        activity.findViewById(R.id.recommendations).performClick();
        waitForTitles(tab1List(), "Ночной поезд", "Evening Rain", "Северное сияние");
    }

    @Test
    public void popularListsTheBareArrayByPlays() {
        startSignedIn();
        activity.findViewById(R.id.popular).performClick();
        // Popular is answered as a bare array rather than the wrapped form, and here arrives in
        // play-count order.
        waitForTitles(tab1List(), "Ночной поезд", "Дорога домой", "Evening Rain", "Белые ночи", "Северное сияние", "Morning Tide");
    }

    @Test
    public void profileShowsNameAndPhoto() {
        start(ANNA);
        waitFor(() -> ((TextView) activity.findViewById(R.id.userName)).getText().toString().equals("Анна Петрова")
                && ((ImageView) activity.findViewById(R.id.profilePhoto)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.profilePhoto)).getDrawable()).getBitmap() != null);
    }

    @Test
    public void unknownTokenShowsTheMyMusicToastAndTheOtherListsStayEmpty() throws Exception {
        // Any stored token skips sign-in, so a stale one shows up only as failed requests: the
        // my-music toast first, then an empty list after every other button.
        start("expired-token");
        waitFor(() -> "Не удалось получить список аудиозаписей, воспользуйтесь поиском.".equals(ShadowToast.getTextOfLatestToast()));
        for (int button : new int[] {R.id.searchButton, R.id.recommendations, R.id.popular}) {
            activity.findViewById(button).performClick();
            // With no list change to wait for, each request gets a second to finish.
            settle();
        }
        assertEquals(0, titles(tab1List()).size());
    }
}
