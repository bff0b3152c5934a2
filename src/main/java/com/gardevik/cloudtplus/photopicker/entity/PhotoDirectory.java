package com.gardevik.cloudtplus.photopicker.entity;

import java.util.ArrayList;

/**
 * A folder of the media store ("all" for every photo) and its photos, newest first.
 */
public class PhotoDirectory {

    private final String name;
    private final ArrayList<Photo> photos = new ArrayList<>();

    public PhotoDirectory(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, not a copy; MediaStoreHelper fills a directory by adding to it.
     */
    public ArrayList<Photo> getPhotos() {
        return photos;
    }
}
