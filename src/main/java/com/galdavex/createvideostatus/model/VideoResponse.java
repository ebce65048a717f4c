/*
 * Wraps one page of video results as Gson reads it: a message, a page number, a success flag and
 * the data array mapped into VideoModel objects. It only stores and returns these values.
 */
package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoResponse {

    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("page")
    private Integer page;
    /**
     * A boxed Boolean that is null when the key is absent, so test it with
     * Boolean.TRUE.equals(getSuccess()) rather than unboxing.
     */
    @Expose
    @SerializedName("success")
    private Boolean success;
    /**
     * The JSON key data lands here; when it is absent or null the list stays null rather than
     * empty.
     */
    @Expose
    @SerializedName("data")
    private List<VideoModel> videoModelList = null;

    /**
     * 
     * @return
     *     The message
     */
    public String getMessage() {
        return message;
    }

    /**
     * 
     * @param message
     *     The message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 
     * @return
     *     The page
     */
    public Integer getPage() {
        return page;
    }

    /**
     * 
     * @param page
     *     The page
     */
    public void setPage(Integer page) {
        this.page = page;
    }

    /**
     * 
     * @return
     *     The success
     */
    public Boolean getSuccess() {
        return success;
    }

    /**
     * 
     * @param success
     *     The success
     */
    public void setSuccess(Boolean success) {
        this.success = success;
    }

    /**
     * 
     * @return
     *     The videoModelList
     */
    public List<VideoModel> getVideoModelList() {
        return videoModelList;
    }

    /**
     * 
     * @param videoModelList
     *     The data
     */
    public void setVideoModelList(List<VideoModel> videoModelList) {
        this.videoModelList = videoModelList;
    }

}
