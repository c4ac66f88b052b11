package com.weltalio.nickstery.weltalio;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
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

    ListView tab1List() {
        return (ListView) activity.findViewById(R.id.tab1List);
    }

    /**
     * A row as the list builds it, with the adapter's own click handlers.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
