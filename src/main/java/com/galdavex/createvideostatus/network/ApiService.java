/*
 * Declares the Retrofit endpoints, and each one returns a raw JsonObject that ResponseParser reads
 * afterwards.
 */
package com.galdavex.createvideostatus.network;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The template server's calls. Every answer is a JSON object with "success" and, for lists and
 * settings, "data". The trailing 1 of the list calls asks for enabled templates only.
 */
public interface ApiService {

    @GET("settings")
    Call<JsonObject> getAppSettings();

    @GET("categories")
    Call<JsonObject> getVideoLanguageAndCategory();

    /**
     * page and per_page go out as query parameters, so, for example, page 2 with per_page 10 asks
     * for the second group of ten.
     */
    @GET("videos")
    Call<JsonObject> getAllLiveVideos(@Query("page") int page, @Query("per_page") int perPage, @Query("enabled") int enabled);

    /** sortType: 1 old first, 2 latest, 3 most viewed. */
    @GET("videos")
    Call<JsonObject> searchVideos(@Query("page") int page, @Query("per_page") int perPage, @Query("search") String searchQuery,
                                  @Query("sort") int sortType, @Query("enabled") int enabled);

    /** Adds count to the template's counter named by action ("views", "downloads", "share"). */
    @FormUrlEncoded
    @POST("count")
    Call<JsonObject> increaseCount(@Field("video_id") Integer videoId, @Field("user_id") Integer userId,
                                   @Field("action") String action, @Field("count") int count);
}
