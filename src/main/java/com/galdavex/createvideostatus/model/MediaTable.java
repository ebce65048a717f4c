/*
 * Gson fills url from the JSON field of the same name, and the class exposes it read-only.
 */
package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson row of the media table: the path of a template's thumbnail, relative to the image base URL.
 */
public class MediaTable implements Serializable {

    @Expose
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return this.url;
    }
}
