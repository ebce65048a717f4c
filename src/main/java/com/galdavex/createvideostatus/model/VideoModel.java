/*
 * Holds one video entry as Gson maps it from JSON, with each annotated field reading the
 * snake_case key named in its @SerializedName. The class only stores values: getters return fields
 * as they are and setters overwrite them, with no checks or derived values. VideoResponse carries
 * a list of these under its data key. The fields isDownloaded, zipPath and overlayCount have no
 * annotations. A Gson instance that keeps only @Expose fields leaves them at their defaults, so
 * they change only through their setters.
 */
package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization of an instance succeeds only when any non-null MediaTable and each element of
 * the two lists are serializable as well; otherwise writing throws NotSerializableException.
 */
public class VideoModel implements Serializable
{

    /**
     * The numeric fields are boxed Integers, so a key missing from the JSON leaves them null.
     * Unboxing one into an int, for example comparing getLikes() with 0, then throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("comment")
    private Integer comment;
    @Expose
    @SerializedName("created")
    private String created;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("downloads")
    private Integer downloads;
    @Expose
    @SerializedName("enabled")
    private Integer enabled;
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("likes")
    private Integer likes;
    @Expose
    @SerializedName("media_id")
    private Integer mediaId;
    @Expose
    @SerializedName("media_table")
    private MediaTable mediaTable;
    @Expose
    @SerializedName("share")
    private Integer share;
    @Expose
    @SerializedName("tags")
    private String tags;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("user_id")
    private Integer userId;
    @Expose
    @SerializedName("video_id")
    private Integer videoId;
    @Expose
    @SerializedName("video_orientation")
    private Integer videoOrientation;
    /**
     * Both lists start as null and stay null when the JSON lacks the key, so callers must check
     * before iterating. Gson sets a new list only when the key holds an array, and an empty array
     * gives an empty list.
     */
    @Expose
    @SerializedName("videos_categories")
    private List<VideosCategory> videosCategories = null;
    @Expose
    @SerializedName("videos_languages")
    private List<VideosLanguage> videosLanguages = null;
    @Expose
    @SerializedName("views")
    private Integer views;
    /**
     * Local flag outside the JSON mapping; as a primitive it reads false until setDownloaded(true)
     * is called.
     */
    private boolean isDownloaded;

    /**
     * zipPath and overlayCount have no annotations. Under an exposed-only Gson they stay null
     * until set. Under a default Gson they match only keys spelled exactly like the field names,
     * so an overlay_count key, as VideoModelLive reads it, would not reach overlayCount.
     */
    private String zipPath;
    private Integer overlayCount;

    public Integer getComment() {
        return comment;
    }

    public void setComment(Integer comment) {
        this.comment = comment;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getDownloads() {
        return downloads;
    }

    public void setDownloads(Integer downloads) {
        this.downloads = downloads;
    }

    public Integer getEnabled() {
        return enabled;
    }

    public void setEnabled(Integer enabled) {
        this.enabled = enabled;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getLikes() {
        return likes;
    }

    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public Integer getMediaId() {
        return mediaId;
    }

    public void setMediaId(Integer mediaId) {
        this.mediaId = mediaId;
    }

    public MediaTable getMediaTable() {
        return mediaTable;
    }

    public void setMediaTable(MediaTable mediaTable) {
        this.mediaTable = mediaTable;
    }
    public Integer getOverlayCount() {
        return overlayCount;
    }

    public void setOverlayCount(Integer overlayCount) {
        this.overlayCount = overlayCount;
    }
    public Integer getShare() {
        return share;
    }

    public void setShare(Integer share) {
        this.share = share;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getVideoId() {
        return videoId;
    }

    public void setVideoId(Integer videoId) {
        this.videoId = videoId;
    }

    public Integer getVideoOrientation() {
        return videoOrientation;
    }

    public void setVideoOrientation(Integer videoOrientation) {
        this.videoOrientation = videoOrientation;
    }

    public List<VideosCategory> getVideosCategories() {
        return videosCategories;
    }

    public void setVideosCategories(List<VideosCategory> videosCategories) {
        this.videosCategories = videosCategories;
    }

    public List<VideosLanguage> getVideosLanguages() {
        return videosLanguages;
    }

    public void setVideosLanguages(List<VideosLanguage> videosLanguages) {
        this.videosLanguages = videosLanguages;
    }

    public Integer getViews() {
        return views;
    }

    public void setViews(Integer views) {
        this.views = views;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }
    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

}
