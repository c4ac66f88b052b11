package com.weltalio.nickstery.weltalio;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import vkstub.VKStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MainActivity in Robolectric against the VK stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ANNA = "token-anna-5f1c";
    static VKStub stub;
    MainActivity activity;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new VKStub(0, new File("stubs"));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    /**
     * Starts the app with the endpoints on the stand-in; a null token starts it signed out.
     */
    MainActivity start(String token) {
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).edit()
                .putString("api_url", stub.url()).putString("oauth_url", stub.url());
        if (token != null) {
            prefs.putString("access_token", token);
        }
        prefs.commit();
        // The device's part: every track lasts 200 s and is prepared 50 ms after prepareAsync.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 50));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /**
     * Lets the main looper (and its clock) run until done holds: network answers and worker
     * threads arrive in real time.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Network answers and worker threads take real time: the main looper runs for a second.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Signed in as anna, with her music listed in Tab1.
     */
    MainActivity startSignedIn() {
        start(ANNA);
        waitForTitles(tab1List(), "Белые ночи", "Дорога домой", "Morning Tide");
        return activity;
    }

    ListView tab1List() {
        return (ListView) activity.findViewById(R.id.tab1List);
    }

    /**
     * Tab1 lists one track, "Такого файла" (id 999), that the stand-in neither knows nor serves.
     */
    void listATrackVkDoesNotHave() {
        ArrayList<AudioListItem> list = new ArrayList<>();
        list.add(new AudioListItem("Нет", null, "Такого файла", "0:01", "999", stub.url() + "/media/missing.wav", null));
        activity.tab1.setAudioList(activity.findViewById(R.id.tabs), list);
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((AudioListItem) list.getAdapter().getItem(i)).trackName);
        }
        return titles;
    }

    static void waitForTitles(ListView list, String... titles) {
        waitFor(() -> titles(list).equals(Arrays.asList(titles)));
    }

    WebView signInPage() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * What the user does on the sign-in page: fills in its form. Returns where the page redirects,
     * or null when it asks again.
     */
    String submitSignIn(String login, String password) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(signInPage()).getLastLoadedUrl()
                + "&login=" + login + "&password=" + password).openConnection();
        page.setInstanceFollowRedirects(false);
        return page.getHeaderField("Location");
    }

    /**
     * The notification as the system shows it, with its buttons' click handlers.
     */
    View notificationView() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(nm).getNotification(1);
        return notification == null ? null : notification.contentView.apply(activity, null);
    }

    /**
     * A row as the list builds it, with the adapter's own click handlers.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
