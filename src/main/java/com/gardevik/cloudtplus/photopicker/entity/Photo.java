package com.gardevik.cloudtplus.photopicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo of the grid, or the date title row above a group of photos (id -1, no path, Index -1).
 */
public class Photo implements Parcelable {

    private int id;
    private String path;
    /** The date text, read with dateformat (for example "yyyyMMddHHmmss"). */
    private String date;
    private String dateformat;
    /** The date group, numbered 1..n in grid order; set by the adapter. */
    private int sordid;
    /** Place among the real photos of the grid, which is the pager page; -1 for a title row. */
    public int Index = -1;

    /**
     * sordid stays 0 and Index stays -1 until the adapter sets them; a title row keeps Index -1.
     */
    public Photo(int id, String path, String date, String dateformat) {
        this.id = id;
        this.path = path;
        this.date = date;
        this.dateformat = dateformat;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one order without the other shifts
     * every later field.
     */
    protected Photo(Parcel in) {
        id = in.readInt();
        path = in.readString();
        date = in.readString();
        dateformat = in.readString();
        sordid = in.readInt();
        Index = in.readInt();
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getDate() {
        return date;
    }

    public String getDateformat() {
        return dateformat;
    }

    public int getSordid() {
        return sordid;
    }

    public void setSordid(int sordid) {
        this.sordid = sordid;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeString(date);
        dest.writeString(dateformat);
        // sordid and Index travel too, so a photo passed to another screen keeps its date group
        // and pager page.
        dest.writeInt(sordid);
        dest.writeInt(Index);
    }
}
