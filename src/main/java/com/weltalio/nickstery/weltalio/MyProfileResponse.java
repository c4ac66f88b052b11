/*
 * Holds a profile reply: a list of names, each with photo_200.
 */
package com.weltalio.nickstery.weltalio;

import java.util.ArrayList;

public class MyProfileResponse {
    public ArrayList<Resp> response;

    public class Resp {
        String first_name;
        String last_name;
        String photo_200;
    }
}
