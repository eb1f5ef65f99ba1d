/*
 * Holds a picture's remote description together with the state of its local download, and can be
 * passed as Parcelable or as Serializable. path and bytes describe the local copy, and isAvailable
 * checks them against the expected size.
 */
package com.calnotix.livewp.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;

/**
 * Picture information, the picture twin of VideoInfo
 */
public class ImageInfo implements Serializable, Parcelable {
    public String url;
    public String id;
    public String title;
    public int width;
    public int height;
    public long size;
    public long timestamp;

    public String path;
    public long bytes;

    public ImageInfo() {
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by url only, and an instance with a null url equals nothing, not even
        // itself.
        return url != null && obj instanceof ImageInfo && url.equals(((ImageInfo) obj).url);
    }

    public boolean isAvailable() {
        // A download counts as complete only when a nonzero size is known, the file exists and the
        // bytes written equal that size. For example, size 2048 with bytes 1024 is still partial.
        return path != null && size != 0 && new File(path).exists() && size == bytes;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    protected ImageInfo(Parcel in) {
        id = in.readString();
        title = in.readString();
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
        timestamp = in.readLong();
        size = in.readLong();
        path = in.readString();
        bytes = in.readLong();
    }

    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(Parcel in) {
            return new ImageInfo(in);
        }

        @Override
        public ImageInfo[] newArray(int size) {
            return new ImageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(timestamp);
        dest.writeLong(size);
        dest.writeString(path);
        dest.writeLong(bytes);
    }
}
