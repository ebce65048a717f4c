/*
 * Turns raw JsonObject answers into app models. First parseResponse reads the "success" flag, and
 * only then does a caller hand the same object to one of the typed parsers. The typed parsers map
 * "data", or for the video list the whole body, with a fresh Gson each time.
 */
package com.galdavex.createvideostatus.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.galdavex.createvideostatus.model.AppVersion;
import com.galdavex.createvideostatus.model.VideoLanguageCategoryModel;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.galdavex.createvideostatus.model.VideoResponseLive;

import java.util.List;

/**
 * Reads the template server's answers into the app's models.
 */
public class ResponseParser {

    /**
     * Set once by the factory method; the class has no other state.
     */
    private final boolean success;

    private ResponseParser(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    /** A missing body (an HTTP error) counts as no success. */
    public static ResponseParser parseResponse(JsonObject response) {
        // Also false when the body has no "success" key.
        return new ResponseParser(response != null && response.has("success") && response.get("success").getAsBoolean());
    }

    public static List<VideoModelLive> parseLiveVideos(JsonObject response) {
        // The whole answer is mapped into VideoResponseLive, and its list is returned; a body of
        // another shape gives whatever that class makes of it.
        return new Gson().fromJson(response, VideoResponseLive.class).getVideoDataList();
    }

    public static List<VideoLanguageCategoryModel> parseLanguageCategories(JsonObject response) {
        // A TypeToken keeps the element type of the list, which a plain class literal would lose
        // to erasure.
        return new Gson().fromJson(response.get("data"), new TypeToken<List<VideoLanguageCategoryModel>>() {
        }.getType());
    }

    public static AppVersion parseAppVersion(JsonObject response) {
        // Only the "data" member is mapped; a missing "data" is passed to Gson as null.
        return new Gson().fromJson(response.get("data"), AppVersion.class);
    }
}
