package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Unlike the other models, this class is not Serializable, so it cannot be put in a Bundle as a
 * Serializable.
 */
public class LanguageModel {

    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("language")
    private String language;
    /**
     * The JSON key media_table fills this nested object. It stays null when the key is absent.
     */
    @Expose
    @SerializedName("media_table")
    private MediaTable mediaTable;

    /**
     * @return The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return The language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @param language The language
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * @return The mediaTable
     */
    public MediaTable getMediaTable() {
        return mediaTable;
    }

    /**
     * @param mediaTable The media_table
     */
    public void setMediaTable(MediaTable mediaTable) {
        this.mediaTable = mediaTable;
    }

}
