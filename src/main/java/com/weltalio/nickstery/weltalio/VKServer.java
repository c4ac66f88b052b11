/*
 * Declares the VK API methods as a Retrofit 1 interface that initConnection turns into a proxy.
 * Each method POSTs its @Field values form-encoded to /method/<name> under the endpoint; the void
 * return plus Callback makes the call asynchronous, and Gson parses the body into the callback's
 * type. Field order does not matter, since each value is sent under its own name.
 */
package com.weltalio.nickstery.weltalio;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface VKServer {

    /**
     * Default endpoint; the api_url preference overrides it.
     */
    public static final String API_URL="https://api.vk.com";

    @FormUrlEncoded
    @POST("/method/audio.search")
    void searchAudio(@Field("q")String q, @Field("offset")int offset, @Field("v")String v,  @Field("count")int count, @Field("auto_complete")int auto_complete, @Field("access_token") String access_token, Callback<VKResponse> cb);

    @FormUrlEncoded
    @POST("/method/audio.getLyrics")
    void getLyrics(@Field("lyrics_id") String lyrics_id, @Field("v") String v, @Field("access_token") String access_token, Callback<LyricsResponse> cb);

    @FormUrlEncoded
    @POST("/method/audio.getRecommendations")
    void getRecommendations(@Field("shuffle") String shuffle, @Field("count")String count, @Field("v") String v, @Field("access_token") String access_token, Callback<VKResponse> cb);

    @FormUrlEncoded
    @POST("/method/audio.getPopular")
    void getPopular(@Field("count") String count, @Field("v") String v, @Field("access_token") String access_token, Callback<VKPopular> cb);

    @FormUrlEncoded
    @POST("/method/audio.get")
    void getMusic(@Field("count") int count, @Field("v") String version, @Field("access_token") String access_token, Callback<VKResponse> cb);

    /**
     * Same audio.get endpoint as getMusic, narrowed by audio_ids instead of count.
     */
    @FormUrlEncoded
    @POST("/method/audio.get")
    void getFavoriteMusic(@Field("audio_ids") String audio_ids, @Field("v") String version, @Field("access_token") String access_token, Callback<VKResponse> cb);

    @FormUrlEncoded
    @POST("/method/users.get")
    void getPhoto(@Field("fields") String fields, @Field("access_token") String access_token,  @Field("v") String v, Callback<VKUserInfo> cb);


}
