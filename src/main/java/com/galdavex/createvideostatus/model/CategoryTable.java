/*
 * Gson fills id and title from JSON, and the class declares no getters.
 */
package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson row of the category table that a VideosCategory links to.
 */
public class CategoryTable implements Serializable {

    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("title")
    private String title;
}
