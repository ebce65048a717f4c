/*
 * Maps one record from Gson that links a wallpaper_id to a category_id, with the category's
 * details nested as a CategoryTable under "category_table". Plain getters and setters expose each
 * field. Any field whose key the JSON omits stays null.
 */
package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideosCategory implements Serializable {

    @Expose
    @SerializedName("category_id")
    private Integer categoryId;
    @Expose
    @SerializedName("category_table")
    private CategoryTable categoryTable;
    @Expose
    @SerializedName("wallpaper_id")
    private Integer wallpaperId;

    public Integer getCategoryId() {
        return this.categoryId;
    }

    public CategoryTable getCategoryTable() {
        return this.categoryTable;
    }

    public Integer getWallpaperId() {
        return this.wallpaperId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryTable(CategoryTable categoryTable) {
        this.categoryTable = categoryTable;
    }

    public void setWallpaperId(Integer wallpaperId) {
        this.wallpaperId = wallpaperId;
    }
}
