/*
 * Holds one page of live video results as read by Gson: the list under the JSON key "data" plus
 * the response's message, page number and success flag. Each field carries @Expose, so it is still
 * mapped when Gson is set to skip unannotated fields.
 */
package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VideoResponseLive implements Serializable {

    @Expose
    @SerializedName("data")
    private List<VideoModelLive> data = null;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("page")
    private Integer page;
    @Expose
    @SerializedName("success")
    private Boolean success;

    public String getMessage() {
        return this.message;
    }

    public Integer getPage() {
        return this.page;
    }

    public Boolean getSuccess() {
        return this.success;
    }

    /**
     * Returns the list bound to the JSON key "data". It is null unless the response carried that
     * key or setVideoDataList was called.
     */
    public List<VideoModelLive> getVideoDataList() {
        return this.data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public void setVideoDataList(List<VideoModelLive> data) {
        this.data = data;
    }
}
