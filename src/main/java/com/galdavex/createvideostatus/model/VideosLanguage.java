/*
 * Maps one record from Gson that links a wallpaper_id to a language_id, with the language's
 * details nested as a LanguageTable under "language_table". Plain getters and setters expose each
 * field. Any field whose key the JSON omits stays null.
 */
package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideosLanguage implements Serializable {

    @Expose
    @SerializedName("language_id")
    private Integer languageId;
    @Expose
    @SerializedName("language_table")
    private LanguageTable languageTable;
    @Expose
    @SerializedName("wallpaper_id")
    private Integer wallpaperId;

    public Integer getLanguageId() {
        return this.languageId;
    }

    public LanguageTable getLanguageTable() {
        return this.languageTable;
    }

    public Integer getWallpaperId() {
        return this.wallpaperId;
    }

    public void setLanguageId(Integer languageId) {
        this.languageId = languageId;
    }

    public void setLanguageTable(LanguageTable languageTable) {
        this.languageTable = languageTable;
    }

    public void setWallpaperId(Integer wallpaperId) {
        this.wallpaperId = wallpaperId;
    }
}
