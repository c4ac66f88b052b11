/*
 * Gson model for audio.getPopular, whose response is a bare array of tracks with the same fields
 * as VKResponse items.
 */
package com.weltalio.nickstery.weltalio;

import java.util.ArrayList;

public class VKPopular {
    public ArrayList<MyResponse> response;
    public class MyResponse
    {
        public String url;
        public String token;
        public String genre_id;
        public String title;
        public String artist;
        public String duration;
        public String captcha_sid;
        public String captcha_url;
        public String lyrics_id;
        public String error;
        public String id;

    }
}
