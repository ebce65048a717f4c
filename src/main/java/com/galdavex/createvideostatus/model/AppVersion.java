package com.galdavex.createvideostatus.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppVersion implements Serializable {

    /**
     * A boxed Integer that stays null when the key is absent. Unboxing a null value throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("imagePath")
    private String imagePath;
    /**
     * An Integer, not a boolean, read from landscapeVideoEnable. Check it for null before
     * comparing it as an int.
     */
    @Expose
    @SerializedName("landscapeVideoEnable")
    private Integer landscapeVideoEnable;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("new_app_name")
    private String new_app_name;
    /**
     * The accessors are getPackage_name and setPackage_name, matching the underscored field name.
     */
    @Expose
    @SerializedName("package_name")
    private String package_name;
    /**
     * Like landscapeVideoEnable, this is a nullable Integer flag.
     */
    @Expose
    @SerializedName("portraitVideoEnable")
    private Integer portraitVideoEnable;
    /**
     * Stored as text, so comparing two versions orders them as strings. For example, "10" sorts
     * before "9".
     */
    @Expose
    @SerializedName("version")
    private String version;
    @Expose
    @SerializedName("videoPath")
    private String videoPath;
    @Expose
    @SerializedName("youtubeChannel")
    private String youtubeChannel;
    @Expose
    @SerializedName("zipPath")
    private String zipPath;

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
     * @return The imagePath
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * @param imagePath The imagePath
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * @return The landscapeVideoEnable
     */
    public Integer getLandscapeVideoEnable() {
        return landscapeVideoEnable;
    }

    /**
     * @param landscapeVideoEnable The landscapeVideoEnable
     */
    public void setLandscapeVideoEnable(Integer landscapeVideoEnable) {
        this.landscapeVideoEnable = landscapeVideoEnable;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The new_app_name
     */
    public String getNew_app_name() {
        return new_app_name;
    }

    /**
     * @param new_app_name The new_app_name
     */
    public void setNew_app_name(String new_app_name) {
        this.new_app_name = new_app_name;
    }

    /**
     * @return The package_name
     */
    public String getPackage_name() {
        return package_name;
    }

    /**
     * @param package_name The package_name
     */
    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    /**
     * @return The portraitVideoEnable
     */
    public Integer getPortraitVideoEnable() {
        return portraitVideoEnable;
    }

    /**
     * @param portraitVideoEnable The portraitVideoEnable
     */
    public void setPortraitVideoEnable(Integer portraitVideoEnable) {
        this.portraitVideoEnable = portraitVideoEnable;
    }

    /**
     * @return The version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version The version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return The videoPath
     */
    public String getVideoPath() {
        return videoPath;
    }

    /**
     * @param videoPath The videoPath
     */
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    /**
     * @return The youtubeChannel
     */
    public String getYoutubeChannel() {
        return youtubeChannel;
    }

    /**
     * @param youtubeChannel The youtubeChannel
     */
    public void setYoutubeChannel(String youtubeChannel) {
        this.youtubeChannel = youtubeChannel;
    }

    /**
     * @return The zipPath
     */
    public String getZipPath() {
        return zipPath;
    }

    /**
     * @param zipPath The zipPath
     */
    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

}
