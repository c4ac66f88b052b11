/*
 * Gson model for answers shaped {"response":{"count":…,"items":[…]}}; response stays null when
 * that key is absent, as in an error answer, which callers check before reading items.
 */
package com.weltalio.nickstery.weltalio;

import java.util.List;

public class VKResponse {
    public MyResponse response;
    public class MyResponse
    {
        public int count;
        public List<Items> items;
        public class Items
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
}
