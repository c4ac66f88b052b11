/*
 * Runs the whole app in one activity. onCreate loads the favourite and downloaded ids from
 * DataBase, then either shows a WebView sign-in page (signIn) or, when myPrefs already holds an
 * access_token, builds the tab screen (startApp). signIn itself calls startApp once the redirect
 * yields a token. startApp creates the three tab fragments, hands them to Requests and Player, and
 * routes the controller's seek bar and buttons to Player. Requests, Player, the tabs and the
 * adapters call back into the public methods to show the controller, lyrics, profile and lists,
 * and read the public id lists, playingList and playing_id as shared state.
 */
package com.weltalio.nickstery.weltalio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weltalio.nickstery.weltalio.fragments.Tab1;
import com.weltalio.nickstery.weltalio.fragments.Tab2;
import com.weltalio.nickstery.weltalio.fragments.Tab3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Signs in to VK when no access_token is stored, then shows the three tabs (search, favorites,
 * downloads) above the player's controller.
 */
public class MainActivity extends Activity implements ActionBar.TabListener {

    //Sign-in page host; "oauth_url" in myPrefs points it elsewhere
    public static final String OAUTH_URL = "https://oauth.vk.com";

    /**
     * Replaced by a new Notification on every setNotification call, so it refers to the latest
     * track's notification; it stays null until the first call.
     */
    public Notification n;
    public Player player;
    public DataBase dbHelper;
    public Requests requests;
    /**
     * Loaded in onCreate and reassigned in refreshTabs: getIds(1) gives the favourite ids and
     * getIds(0) the downloaded ones.
     */
    public ArrayList<String> favorite_ids;
    public ArrayList<String> downloaded_ids;
    /**
     * Read by getPlayingTrack, which matches playing_id against this list; nothing in this class
     * assigns either field.
     */
    public ArrayList<AudioListItem> playingList;
    public String playing_id;
    /**
     * Turns true in setNotification and is never cleared in this class.
     */
    public boolean notificationSet;

    Tab1 tab1;
    Tab2 tab2;
    Tab3 tab3;
    SharedPreferences mSettings;

    View controller;
    TextView controllerAuthor;
    TextView controllerTrackName;
    TextView controllerDuration;
    TextView lyrics;
    SeekBar seekBar;
    ImageButton playPause;
    ImageView profilePhoto;
    TextView userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new DataBase(this, DataBase.DATABASE_NAME, null, 1);
        // The id lists are read before the token check, so they are filled even while the sign-in
        // page is showing.
        favorite_ids = dbHelper.getIds(1);
        downloaded_ids = dbHelper.getIds(0);
        mSettings = getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        // A missing token reads as the default "" and sends the user to sign-in. Any stored value
        // starts the app directly, whether or not VK still accepts it.
        if (mSettings.getString("access_token", "").isEmpty()) {
            signIn();
        } else {
            startApp();
        }
    }

    /**
     * VK's implicit flow: the sign-in page redirects to blank.html#access_token=...
     */
    void signIn() {
        // The oauth_url preference overrides the host; the tests point it at their local stub
        // server.
        String oauth = mSettings.getString("oauth_url", OAUTH_URL);
        final String redirect = oauth + "/blank.html";
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other URL itself, such as the
                // sign-in form's own pages.
                if (!url.startsWith(redirect)) {
                    return false;
                }
                // The token sits in the URL fragment, which Uri does not parse as a query.
                // Swapping '#' for '?' turns .../blank.html#access_token=abc&expires_in=0 into a
                // query, so getQueryParameter returns "abc".
                String token = Uri.parse(url.replace('#', '?')).getQueryParameter("access_token");
                // A redirect that carries no access_token is left to load, and the app is not
                // started.
                if (token == null) {
                    return false;
                }
                // commit() writes synchronously, so the token is on disk before startApp runs and
                // the next onCreate finds it.
                mSettings.edit().putString("access_token", token).commit();
                startApp();
                return true;
            }
        });
        setContentView(webView);
        // response_type=token makes the page put the token in the redirect's fragment, which the
        // client above parses. The redirect is URI-encoded because it travels inside a query
        // parameter.
        webView.loadUrl(oauth + "/authorize?client_id=" + getString(R.string.vk_client_id) + "&scope=audio,offline&redirect_uri="
                + Uri.encode(redirect) + "&display=mobile&response_type=token");
    }

    void startApp() {
        // Replaces whatever content is showing, including the sign-in WebView. It must run on the
        // main thread; the WebViewClient callback that calls it runs there.
        setContentView(R.layout.activity_main);
        controller = findViewById(R.id.controller);
        controllerAuthor = (TextView) findViewById(R.id.controllerAuthor);
        controllerTrackName = (TextView) findViewById(R.id.controllerTrackName);
        controllerDuration = (TextView) findViewById(R.id.controllerDuration);
        lyrics = (TextView) findViewById(R.id.lyrics);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        playPause = (ImageButton) findViewById(R.id.playPause);
        profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
        userName = (TextView) findViewById(R.id.userName);

        tab1 = new Tab1();
        tab2 = new Tab2();
        tab3 = new Tab3();
        // All three fragments go into the same container at once, with tab2 and tab3 hidden.
        // Switching tabs then only shows and hides them, and each keeps its view, which is why the
        // TabListener methods below just call show and hide.
        getFragmentManager().beginTransaction().add(R.id.tabs, tab1).add(R.id.tabs, tab2).add(R.id.tabs, tab3)
                .hide(tab2).hide(tab3).commit();
        ActionBar bar = getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Each tab's tag is its fragment, which the listener methods cast back. Adding the first
        // tab selects it, so tab1 is shown through onTabSelected.
        bar.addTab(bar.newTab().setText(R.string.tab1).setTag(tab1).setTabListener(this));
        bar.addTab(bar.newTab().setText(R.string.tab2).setTag(tab2).setTabListener(this));
        bar.addTab(bar.newTab().setText(R.string.tab3).setTag(tab3).setTabListener(this));

        // Requests and Player are both given the fragments, so these must be created after the
        // tabs.
        requests = new Requests(this, tab1, tab2, tab3, findViewById(R.id.tabs));
        player = new Player(this, tab1, tab2, tab3);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. Progress set by changeSeekBar during playback
                // arrives with fromUser false, which keeps those updates from seeking the player
                // back.
                if (fromUser) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.changeAudioState();
            }
        });
        findViewById(R.id.prevButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.getPrevTrack();
            }
        });
        findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.getNextTrack();
            }
        });

        // The same call as Tab1's my-music button; at startup it fills Tab1's list. getVKPhoto
        // loads the profile picture.
        requests.getUser();
        requests.getVKPhoto();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.show((Fragment) tab.getTag());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.hide((Fragment) tab.getTag());
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Shows the controller and fills its texts. State 1 puts up the pause image because playback
     * is starting. The lyrics are requested by lyrics_id and fill the lyrics view after this
     * method returns.
     */
    public void openController(String author, String lyrics_id, String trackName, String duration) {
        controller.setVisibility(View.VISIBLE);
        controllerAuthor.setText(author);
        controllerTrackName.setText(trackName);
        controllerDuration.setText(duration);
        setImageToPlayPause(1);
        requests.getText(lyrics_id);
    }

    public void hideController() {
        controller.setVisibility(View.GONE);
    }

    /**
     * Runs on a worker thread: builds the notification and its button receivers.
     */
    public void setNotification(AudioListItem item, int type) {
        // A fresh Notification is built for each track and replaces the previous one in n.
        n = new Notification(this, null, null, null, null, item);
        n.startNotification(item, type);
        notificationSet = true;
    }

    public void playMusic(String path, AudioListItem item) {
        try {
            player.startPlay(path, item);
        } catch (IOException e) {
            // Only an IOException from startPlay is caught here; any other exception goes on to
            // the caller.
            Toast.makeText(getBaseContext(), "Не удалось воспроизвести аудиозапись.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the url to <external storage>/weltalio/<id>.mp3; throws when it can't.
     */
    public void DownloadFromUrl(String url, String id) throws IOException {
        // Files land in <external storage>/weltalio. mkdirs's result is ignored, so a directory
        // that cannot be made surfaces as FileOutputStream throwing.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/weltalio");
        dir.mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200, for example 404 for a file the server lacks, throws before a
        // file is opened, so no empty .mp3 is created.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        InputStream input = connection.getInputStream();
        // An existing file for the id is overwritten; id 101 writes weltalio/101.mp3.
        OutputStream output = new FileOutputStream(new File(dir, id + ".mp3"));
        byte[] buffer = new byte[8192];
        int len;
        // read returns -1 at end of stream, and for a non-empty buffer it never returns 0, so the
        // loop ends only when the body is exhausted.
        while ((len = input.read(buffer)) > 0) {
            output.write(buffer, 0, len);
        }
        output.close();
        input.close();
    }

    /**
     * Reloads the id lists and the favorites and downloads tabs from the database; may be called
     * from any thread.
     */
    public void refreshTabs() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both lists are re-read and both tabs rebuilt on the main thread, because refresh
                // replaces ListView adapters.
                favorite_ids = dbHelper.getIds(1);
                downloaded_ids = dbHelper.getIds(0);
                tab2.refresh();
                tab3.refresh();
            }
        });
    }

    /**
     * Unlike changeSeekBar this is not posted to the main thread, so callers must already be on
     * it.
     */
    public void setSeekBar(int max) {
        seekBar.setMax(max);
    }

    /**
     * Posted to the main thread so a worker thread can report playback position.
     */
    public void changeSeekBar(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(position);
            }
        });
    }

    /**
     * Linear search by id. Returns null when no item's id equals playing_id, for example while
     * playing_id is still null.
     */
    public AudioListItem getPlayingTrack() {
        for (AudioListItem item : playingList) {
            if (item.id.equals(playing_id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 0 shows the play image (paused), 1 the pause image (playing).
     */
    public void setImageToPlayPause(int state) {
        // Any state other than 1 shows the play image.
        playPause.setImageResource(state == 1 ? R.drawable.pause : R.drawable.play);
    }

    public void setAudioText(String text) {
        lyrics.setText(text);
    }

    /**
     * The photo is fetched on a new thread because network I/O is not allowed on the main thread;
     * only setImageBitmap is posted back.
     */
    public void setProfilePhoto(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap photo = Notification.getBitmapFromURL(url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        profilePhoto.setImageBitmap(photo);
                    }
                });
            }
        }).start();
    }

    public void setName(String first_name, String last_name) {
        // String concatenation turns a null part into the text "null".
        userName.setText(first_name + " " + last_name);
    }
}
