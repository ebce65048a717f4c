/*
 * Gson fills id and title from JSON, and the class declares no getters.
 */
package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson row of the language table that a VideosLanguage links to.
 */
public class LanguageTable implements Serializable {

    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("title")
    private String title;
}
