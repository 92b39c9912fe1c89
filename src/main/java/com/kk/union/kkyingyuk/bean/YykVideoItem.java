/*
 * Describes one video with its catalog id and three local state fields. It can be written to and
 * read from an Android Parcel, and it prints itself as JSON via Gson.
 */
package com.kk.union.kkyingyuk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class YykVideoItem implements Parcelable {
    public int id;
    public String cover;
    public String name;
    public String title;
    public String source;
    public String uri;
    public int size;
    public int sequence;
    /**
     * Gson maps the JSON key category onto catalogId.
     */
    @SerializedName("category")
    public int catalogId;

    @Expose(serialize = false, deserialize = false)
    public int mLastWatch = 0;
    @Expose(serialize = false, deserialize = false)
    public int mDownloadStatus = -1;
    @Expose(serialize = false, deserialize = false)
    public String mLocalPath = null;

    public YykVideoItem() {
    }

    /**
     * Reads twelve values in the same order writeToParcel writes them, local state fields
     * included; any new field must go in both places at the same position.
     */
    public YykVideoItem(Parcel in) {
        id = in.readInt();
        cover = in.readString();
        name = in.readString();
        title = in.readString();
        source = in.readString();
        uri = in.readString();
        size = in.readInt();
        sequence = in.readInt();
        catalogId = in.readInt();
        mLastWatch = in.readInt();
        mDownloadStatus = in.readInt();
        mLocalPath = in.readString();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static final Creator<YykVideoItem> CREATOR = new Creator<YykVideoItem>() {
        @Override
        public YykVideoItem createFromParcel(Parcel in) {
            return new YykVideoItem(in);
        }

        @Override
        public YykVideoItem[] newArray(int size) {
            return new YykVideoItem[size];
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
        dest.writeString(title);
        dest.writeString(source);
        dest.writeString(uri);
        dest.writeInt(size);
        dest.writeInt(sequence);
        dest.writeInt(catalogId);
        dest.writeInt(mLastWatch);
        dest.writeInt(mDownloadStatus);
        dest.writeString(mLocalPath);
    }

    public boolean isSame(YykVideoItem item) {
        // Compares by id alone; a null item is never the same.
        return item != null && this.id == item.id;
    }

}
