/*
 * Describes a video catalog and its list of videos. It can be written to and read from an Android
 * Parcel, and it prints itself as JSON via Gson.
 */
package com.kk.union.kkyingyuk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

public class YykVideoCatalog implements Parcelable{
    public int id;
    public String cover;
    public String name;
    //视频总数
    public int videoCount;
    public String description;
    public ArrayList<YykVideoItem> videos;


    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public YykVideoCatalog() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, with description before
     * videoCount, unlike the declaration order; both methods must change together.
     */
    public YykVideoCatalog(Parcel in) {
        this.id = in.readInt();
        this.cover = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.videoCount = in.readInt();
        // videos always gets a fresh list before the typed read.
        videos = new ArrayList<YykVideoItem>();
        in.readTypedList(videos, YykVideoItem.CREATOR);
    }

    public static final Creator<YykVideoCatalog> CREATOR = new Creator<YykVideoCatalog>() {
        @Override
        public YykVideoCatalog createFromParcel(Parcel in) {
            return new YykVideoCatalog(in);
        }

        @Override
        public YykVideoCatalog[] newArray(int size) {
            return new YykVideoCatalog[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(cover);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(videoCount);
        dest.writeTypedList(videos);
    }

    public int getVideoListSize() {
        // Null-safe count that gives 0 when videos is null; it is separate from the stored
        // videoCount field.
        return videos == null ? 0 : videos.size();
    }
}
