/*
 * A plain holder of one gallery folder's name and its list of photo paths.
 */
package com.galdavex.createvideostatus.model;

import java.util.ArrayList;

/**
 * One device folder of the gallery: its name and the paths of its photos.
 */
public class ImageData {
    private String folderName;
    /**
     * The list is kept as given, not copied, so changes the caller makes later show through the
     * getter.
     */
    private ArrayList<String> al_imagepath;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public ArrayList<String> getAl_imagepath() {
        return al_imagepath;
    }

    public void setAl_imagepath(ArrayList<String> al_imagepath) {
        this.al_imagepath = al_imagepath;
    }
}
