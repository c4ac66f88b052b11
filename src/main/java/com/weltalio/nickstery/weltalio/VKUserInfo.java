/*
 * Gson model for users.get: a list of users with names and photo URL.
 */
package com.weltalio.nickstery.weltalio;

import java.util.ArrayList;

public class VKUserInfo {
    ArrayList<Response> response;
    public class Response
    {
        public String first_name;
        public String last_name;
        public String photo_200;
    }
}
