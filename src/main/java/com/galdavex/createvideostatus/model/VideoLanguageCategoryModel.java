package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Java serialization succeeds only if MediaTable is Serializable too. Otherwise writing this
 * object throws NotSerializableException.
 */
public class VideoLanguageCategoryModel   implements Serializable {

    @Expose
    @SerializedName("id")
    private Integer id;
    /**
     * This flag and isLang are Integers, not booleans, and are null when their keys are absent.
     * Compare them with equals, or check for null before unboxing.
     */
    @Expose
    @SerializedName("is_available")
    private Integer isAvailable;
    @Expose
    @SerializedName("is_lang")
    private Integer isLang;
    /**
     * mediaId, id and uniqueId come from three separate JSON keys and are never derived from one
     * another.
     */
    @Expose
    @SerializedName("media_id")
    private Integer mediaId;
    @Expose
    @SerializedName("media_table")
    private MediaTable mediaTable;
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * A boxed Integer. A sort that unboxes it throws NullPointerException on any entry that lacks
     * a position.
     */
    @Expose
    @SerializedName("position")
    private Integer position;
    @Expose
    @SerializedName("unique_id")
    private Integer uniqueId;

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
     *     The isAvailable
     */
    public Integer getIsAvailable() {
        return isAvailable;
    }

    /**
     * 
     * @param isAvailable
     *     The is_available
     */
    public void setIsAvailable(Integer isAvailable) {
        this.isAvailable = isAvailable;
    }

    /**
     * 
     * @return
     *     The isLang
     */
    public Integer getIsLang() {
        return isLang;
    }

    /**
     * 
     * @param isLang
     *     The is_lang
     */
    public void setIsLang(Integer isLang) {
        this.isLang = isLang;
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
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name
     *     The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * @return
     *     The position
     */
    public Integer getPosition() {
        return position;
    }

    /**
     * 
     * @param position
     *     The position
     */
    public void setPosition(Integer position) {
        this.position = position;
    }

    /**
     * 
     * @return
     *     The uniqueId
     */
    public Integer getUniqueId() {
        return uniqueId;
    }

    /**
     * 
     * @param uniqueId
     *     The unique_id
     */
    public void setUniqueId(Integer uniqueId) {
        this.uniqueId = uniqueId;
    }

}
