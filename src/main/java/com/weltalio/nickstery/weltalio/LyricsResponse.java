/*
 * Holds lyrics reply text inside a nested response object.
 */
package com.weltalio.nickstery.weltalio;

public class LyricsResponse {
    Response response;

    public class Response {
        String text;
    }
}
