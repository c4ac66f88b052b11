/*
 * Wraps the VK API calls the app makes. The constructor opens the myPrefs preferences and then
 * calls initConnection, which builds the Retrofit VKServer proxy that every request method uses.
 * Each request reads access_token from those preferences and fires an asynchronous call. Its
 * callback turns the returned tracks into AudioListItem rows for Tab1, or hands lyrics, a track to
 * play or profile data to MainActivity, with getStringDuration formatting each track's seconds as
 * m:ss. On a transport or HTTP failure only getText changes the screen, with fallback text; the
 * others log the error or ignore it.
 */
package com.weltalio.nickstery.weltalio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weltalio.nickstery.weltalio.fragments.Tab1;
import com.weltalio.nickstery.weltalio.fragments.Tab2;
import com.weltalio.nickstery.weltalio.fragments.Tab3;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class Requests {

    //Main Interface for VK object
    VKServer server;

    //Preference in which stored VKontakte token
    String APP_PREFERENCES = "myPrefs";

    /**
     * Opened once in the constructor; every request reads access_token from it and initConnection
     * reads api_url from it, so it must be set before initConnection runs.
     */
    SharedPreferences mSettings;

    //Tabs of fragments
    Tab1 tab1;
    Tab2 tab2;
    Tab3 tab3;

    //View passed to Tab1 when showing audio lists
    View view;

    /**
     * Cast to MainActivity in getText, startFavoriteMusic and getVKPhoto, so those three need this
     * to be a MainActivity.
     */
    Activity activity;

    public Requests(Activity activity, Tab1 tab1, Tab2 tab2, Tab3 tab3, View view) {
        this.view = view;
        this.tab1 = tab1;
        this.tab2 = tab2;
        this.tab3 = tab3;
        // MODE_MULTI_PROCESS makes the platform reload the file if another process changed it, so
        // a token saved elsewhere is seen here.
        mSettings = activity.getSharedPreferences(APP_PREFERENCES, Context.MODE_MULTI_PROCESS);
        this.activity = activity;
        // Must come after mSettings is assigned, since it reads the endpoint from it; it also
        // creates server, which every request method needs.
        initConnection();
    }


    /**
     * Searching music according to query
     *
     * @param q - search query
     */

    public void searchAudio(String q) {
        String access_token =  mSettings.getString("access_token","");
        // Asks for the first 200 matches (offset 0) with auto_complete set to 1; the method
        // returns at once and the list appears only when the callback runs.
        server.searchAudio(q, 0, "5.36", 200, 1, access_token, new Callback<VKResponse>() {
            // Retrofit 1 delivers callbacks on the Android main thread, which lets them update
            // fragments and views directly.
            @Override
            public void success(VKResponse vkResponse, Response response) {
                // An error answer, such as for an expired token, has no response and changes nothing.
                if (vkResponse.response == null) return;
                ArrayList<AudioListItem> audioListItem = new ArrayList<>();
                for (int i = 0, len = vkResponse.response.items.size(); i < len; i++) {
                    // Every row gets the fixed "320kbs" label; duration goes through
                    // getStringDuration, so "245" becomes "4:05".
                    audioListItem.add(new AudioListItem(vkResponse.response.items.get(i).artist, "320kbs", vkResponse.response.items.get(i).title, getStringDuration(vkResponse.response.items.get(i).duration), vkResponse.response.items.get(i).id, vkResponse.response.items.get(i).url, vkResponse.response.items.get(i).lyrics_id));
                }
                // Tab1 gets the whole list in one call, an empty list included when nothing
                // matched.
                tab1.setAudioList(view, audioListItem);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Getting current user's music
     */
    public void getUser() {
        String access_token =  mSettings.getString("access_token","");
        // Asks audio.get for up to 200 tracks; unlike getFavoriteMusic, no audio_ids filter is
        // sent.
        server.getMusic(200, "5.36", access_token, new Callback<VKResponse>() {
            @Override
            public void success(VKResponse vkResponse, Response response) {
                ArrayList<AudioListItem> audioListItem = new ArrayList<>();
                // A missing response (an error answer) or an unparsable duration throws inside the
                // loop; the catch then shows a toast suggesting search, and Tab1 is not updated.
                try {
                    for (int i = 0, len = vkResponse.response.items.size(); i < len; i++) {
                        audioListItem.add(new AudioListItem(
                                vkResponse.response.items.get(i).artist, "320kbs",
                                vkResponse.response.items.get(i).title, getStringDuration(vkResponse.response.items.get(i).duration),
                                vkResponse.response.items.get(i).id, vkResponse.response.items.get(i).url,
                                vkResponse.response.items.get(i).lyrics_id));
                        // Index i is the item just added, since the list grows by one on each
                        // pass.
                        Log.i("ITEMREQ",i+") "+audioListItem.get(i).photo);
                    }
                    tab1.setAudioList(view, audioListItem);

                } catch (Exception e) {
                    Toast.makeText(activity.getBaseContext(), "Не удалось получить список аудиозаписей, воспользуйтесь поиском.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network or HTTP errors are only logged; nothing is passed to Tab1, so the shown
                // list stays as it was.
                Log.i("TestQw", error.toString());
            }
        });

    }

    /**
     * Getting music according to user's tastes
     */
    public void getRecommendations() {
        String access_token =  mSettings.getString("access_token","");
        // shuffle and count go out as the strings "1" and "200"; form encoding sends every field
        // as text either way.
        server.getRecommendations("1", "200", "5.37", access_token, new Callback<VKResponse>() {
            @Override
            public void success(VKResponse vkResponse, Response response) {
                if (vkResponse.response == null) return;
                ArrayList<AudioListItem> audioListItem = new ArrayList<AudioListItem>();
                for (int i = 0, len = vkResponse.response.items.size(); i < len; i++) {
                    audioListItem.add(new AudioListItem(vkResponse.response.items.get(i).artist, "320kbs", vkResponse.response.items.get(i).title, getStringDuration(vkResponse.response.items.get(i).duration), vkResponse.response.items.get(i).id, vkResponse.response.items.get(i).url, vkResponse.response.items.get(i).lyrics_id));
                    Log.i("ITEMREQ",i+") "+audioListItem.get(i).photo);

                }
                tab1.setAudioList(view, audioListItem);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i("TestQw", error.toString());
            }
        });
    }

    /**
     * Getting list of popular music
     */
    public void getPopular() {
        String access_token =  mSettings.getString("access_token","");
        // Uses VKPopular because audio.getPopular answers with a bare array, so the loop below
        // reads response directly rather than response.items.
        server.getPopular("200", "5.37", access_token, new Callback<VKPopular>() {
            @Override
            public void success(VKPopular vkResponse, Response response) {
                if (vkResponse.response == null) return;
                ArrayList<AudioListItem> audioListItem = new ArrayList<AudioListItem>();
                for (int i = 0, len = vkResponse.response.size(); i < len; i++) {
                    audioListItem.add(new AudioListItem(vkResponse.response.get(i).artist, "320kbs", vkResponse.response.get(i).title, getStringDuration(vkResponse.response.get(i).duration), vkResponse.response.get(i).id, vkResponse.response.get(i).url, vkResponse.response.get(i).lyrics_id));
                    Log.i("ITEMREQ",i+") "+audioListItem.get(i).photo);
                }
                tab1.setAudioList(view, audioListItem);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i("TestQw", error.toString());
            }
        });
    }

    /**
     * Getting song's text
     *
     * @param lyrics_id - lyrics id
     */
    public void getText(final String lyrics_id) {
        // A track without a lyrics_id skips the request; each branch ends by calling setAudioText,
        // so every outcome gives MainActivity some text.
        if (lyrics_id != null) {
            final String access_token = mSettings.getString("access_token", "");
            server.getLyrics(lyrics_id, "5.36", access_token, new Callback<LyricsResponse>() {
                @Override
                public void success(LyricsResponse lyricsResponse, Response response) {
                    MainActivity mainActivity = (MainActivity) activity;
                    // A null response throws on reading text and lands in the catch, as does any
                    // exception thrown by setAudioText.
                    try {
                        Log.i("SUCCESEDAUDIO",lyrics_id+"--- "+lyricsResponse.response.text);
                        mainActivity.setAudioText(lyricsResponse.response.text);
                    } catch (Exception e) {
                        mainActivity.setAudioText("Текст песни отсутствует");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    ((MainActivity) activity).setAudioText("Текст песни отсутствует");
                }
            });
        } else {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.setAudioText("Текст песни отсутствует");
        }
    }

    /**
     * Gets info about the song and starts playing it
     *
     * @param audio_id - song id
     */
    public void startFavoriteMusic(String audio_id) {
        String access_token =  mSettings.getString("access_token","");

        // audio_ids limits audio.get to the given track; only the first returned item is played,
        // and an error or an empty list plays nothing.
        server.getFavoriteMusic(audio_id, "5.37", access_token, new Callback<VKResponse>() {
            @Override
            public void success(VKResponse vkResponse, Response response) {
                if (vkResponse.response == null || vkResponse.response.items.isEmpty()) return;
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.playMusic(vkResponse.response.items.get(0).url, new AudioListItem(vkResponse.response.items.get(0).artist, "320 kbs", vkResponse.response.items.get(0).title, getStringDuration(vkResponse.response.items.get(0).duration), vkResponse.response.items.get(0).id, vkResponse.response.items.get(0).url, vkResponse.response.items.get(0).lyrics_id));
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Getting profile photo
     */
    public void getVKPhoto() {
        String access_token =  mSettings.getString("access_token","");
        // Asks users.get for the photo_200 field; only the first entry of the answer is used, for
        // both the photo and the name.
        server.getPhoto("photo_200", access_token, "5.36", new Callback<VKUserInfo>() {
            @Override
            public void success(VKUserInfo vkUserInfo, Response response) {
                MainActivity mainActivity = (MainActivity) activity;
                // An empty or missing response throws here and is swallowed, leaving photo and
                // name as they were.
                try {
                    mainActivity.setProfilePhoto(vkUserInfo.response.get(0).photo_200);
                    mainActivity.setName(vkUserInfo.response.get(0).first_name, vkUserInfo.response.get(0).last_name);
                } catch (Exception e) {

                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }


    /**
     * Initial retrofit connection
     */
    public void initConnection() {
        OkHttpClient client = new OkHttpClient();
        Gson gson = new GsonBuilder().create();
        // Endpoint is the bare host, since each VKServer path begins with "/method/"; Gson maps
        // JSON keys onto the response classes by field name. "api_url" in myPrefs replaces the host.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(mSettings.getString("api_url", VKServer.API_URL))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(client))
                .build();
        // Assigned only here; since the constructor calls this method, server exists before any
        // request method runs, and calling it again picks up a changed api_url.
        server = restAdapter.create(VKServer.class);
    }
    /**
     * Returns duration in format (m:ss) from seconds
     *
     * @param d - string duration in seconds
     */
    public String getStringDuration(String d) {
        // Throws NumberFormatException for a null or non-numeric d.
        int duration = Integer.parseInt(d);
        int min = duration / 60;
        // Same as duration % 60: for "3725", min is 62 and sec is 5, since minutes are never
        // wrapped into hours.
        int sec = duration - min * 60;
        // Pads single-digit seconds: 185 gives "3:05", 600 gives "10:00", 3725 gives "62:05".
        if (sec > 9) {
            return min + ":" + sec;
        } else {
            return min + ":0" + sec;
        }
    }
}
