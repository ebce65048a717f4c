/*
 * Holds one video entry from JSON with the same keys as VideoModel except user_id, plus
 * overlay_count, theme, video_second, localDownload and zip_url, all mapped by Gson through
 * @Expose and @SerializedName. Values are stored and returned as they are, with no checks,
 * conversion or derived state. Only isDownloaded lies outside the JSON mapping. When Gson keeps
 * only exposed fields, it changes only through setDownloaded.
 */
package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization of an instance succeeds only if any non-null MediaTable and every
 * VideosCategory and VideosLanguage in the lists are serializable too.
 */
public class VideoModelLive   implements Serializable {

    /**
     * Every Integer here is null when its key is absent from the JSON. Reading one into an int,
     * such as using getVideoSecond() in arithmetic, then throws NullPointerException, so check for
     * null first.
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
    /**
     * Read from overlay_count in the JSON. VideoModel keeps a field of the same name without any
     * annotation, so the two classes do not fill it from the same key.
     */
    @Expose
    @SerializedName("overlay_count")
    private Integer overlayCount;
    @Expose
    @SerializedName("share")
    private Integer share;
    @Expose
    @SerializedName("tags")
    private String tags;
    /**
     * Stored as the raw string from the theme key; nothing here parses or checks it.
     */
    @Expose
    @SerializedName("theme")
    private String theme;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("video_id")
    private Integer videoId;
    @Expose
    @SerializedName("video_orientation")
    private Integer videoOrientation;
    /**
     * Taken from video_second as an Integer; nothing here checks its range.
     */
    @Expose
    @SerializedName("video_second")
    private Integer videoSecond;
    /**
     * Null unless the JSON carries the key with an array, so iteration needs a null check; a
     * present but empty array gives an empty list instead.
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
     * A primitive boolean, so a missing or null localDownload key leaves it false. The key is
     * camelCase, unlike the snake_case keys around it, and must match exactly.
     */
    @Expose
    @SerializedName("localDownload")
    private boolean localDownload;
    /**
     * Kept as a string exactly as sent under zip_url. The field name mirrors the key, so its
     * accessors are getZip_url and setZip_url.
     */
    @Expose
    @SerializedName("zip_url")
    private String zip_url;

    private boolean isDownloaded;

    /**
     * 
     * @return
     *     The comment
     */
    public Integer getComment() {
        return comment;
    }

    /**
     * 
     * @param comment
     *     The comment
     */
    public void setComment(Integer comment) {
        this.comment = comment;
    }

    /**
     * 
     * @return
     *     The created
     */
    public String getCreated() {
        return created;
    }

    /**
     * 
     * @param created
     *     The created
     */
    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * 
     * @return
     *     The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * 
     * @param description
     *     The description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 
     * @return
     *     The downloads
     */
    public Integer getDownloads() {
        return downloads;
    }

    /**
     * 
     * @param downloads
     *     The downloads
     */
    public void setDownloads(Integer downloads) {
        this.downloads = downloads;
    }

    /**
     * 
     * @return
     *     The enabled
     */
    public Integer getEnabled() {
        return enabled;
    }

    /**
     * 
     * @param enabled
     *     The enabled
     */
    public void setEnabled(Integer enabled) {
        this.enabled = enabled;
    }

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The likes
     */
    public Integer getLikes() {
        return likes;
    }

    /**
     * 
     * @param likes
     *     The likes
     */
    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    /**
     * 
     * @return
     *     The mediaId
     */
    public Integer getMediaId() {
        return mediaId;
    }

    /**
     * 
     * @param mediaId
     *     The media_id
     */
    public void setMediaId(Integer mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * 
     * @return
     *     The mediaTable
     */
    public MediaTable getMediaTable() {
        return mediaTable;
    }

    /**
     * 
     * @param mediaTable
     *     The media_table
     */
    public void setMediaTable(MediaTable mediaTable) {
        this.mediaTable = mediaTable;
    }

    /**
     * 
     * @return
     *     The overlayCount
     */
    public Integer getOverlayCount() {
        return overlayCount;
    }

    /**
     * 
     * @param overlayCount
     *     The overlay_count
     */
    public void setOverlayCount(Integer overlayCount) {
        this.overlayCount = overlayCount;
    }

    /**
     * 
     * @return
     *     The share
     */
    public Integer getShare() {
        return share;
    }

    /**
     * 
     * @param share
     *     The share
     */
    public void setShare(Integer share) {
        this.share = share;
    }

    /**
     * 
     * @return
     *     The tags
     */
    public String getTags() {
        return tags;
    }

    /**
     * 
     * @param tags
     *     The tags
     */
    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * 
     * @return
     *     The theme
     */
    public String getTheme() {
        return theme;
    }

    /**
     * 
     * @param theme
     *     The theme
     */
    public void setTheme(String theme) {
        this.theme = theme;
    }

    /**
     * 
     * @return
     *     The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * 
     * @param title
     *     The title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 
     * @return
     *     The url
     */
    public String getUrl() {
        return url;
    }

    /**
     * 
     * @param url
     *     The url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 
     * @return
     *     The videoId
     */
    public Integer getVideoId() {
        return videoId;
    }

    /**
     * 
     * @param videoId
     *     The video_id
     */
    public void setVideoId(Integer videoId) {
        this.videoId = videoId;
    }

    /**
     * 
     * @return
     *     The videoOrientation
     */
    public Integer getVideoOrientation() {
        return videoOrientation;
    }

    /**
     * 
     * @param videoOrientation
     *     The video_orientation
     */
    public void setVideoOrientation(Integer videoOrientation) {
        this.videoOrientation = videoOrientation;
    }

    /**
     * 
     * @return
     *     The videoSecond
     */
    public Integer getVideoSecond() {
        return videoSecond;
    }

    /**
     * 
     * @param videoSecond
     *     The video_second
     */
    public void setVideoSecond(Integer videoSecond) {
        this.videoSecond = videoSecond;
    }

    /**
     * 
     * @return
     *     The videosCategories
     */
    public List<VideosCategory> getVideosCategories() {
        // Returns the stored list itself, so changes a caller makes to it show up in this model
        // and for anyone else holding the same list.
        return videosCategories;
    }

    /**
     * 
     * @param videosCategories
     *     The videos_categories
     */
    public void setVideosCategories(List<VideosCategory> videosCategories) {
        this.videosCategories = videosCategories;
    }

    /**
     * 
     * @return
     *     The videosLanguages
     */
    public List<VideosLanguage> getVideosLanguages() {
        return videosLanguages;
    }

    /**
     * 
     * @param videosLanguages
     *     The videos_languages
     */
    public void setVideosLanguages(List<VideosLanguage> videosLanguages) {
        // Stores the given reference without copying; passing null brings back the missing-key
        // state.
        this.videosLanguages = videosLanguages;
    }

    /**
     * 
     * @return
     *     The views
     */
    public Integer getViews() {
        return views;
    }

    /**
     * 
     * @param views
     *     The views
     */
    public void setViews(Integer views) {
        this.views = views;
    }


    /**
     * Reports the localDownload value taken from the JSON or last given to setLocalDownload. It is
     * separate from isDownloaded, and nothing here keeps the two in step.
     */
    public boolean isLocalDownload()
    {
        return localDownload;
    }

    public void setLocalDownload(boolean localDownload)
    {
        this.localDownload = localDownload;
    }
    public String getZip_url() {
        return zip_url;
    }

    public void setZip_url(String zip_url) {
        this.zip_url = zip_url;
    }
    /**
     * Returns the flag set only by setDownloaded; a newly created instance reads false.
     */
    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

}
