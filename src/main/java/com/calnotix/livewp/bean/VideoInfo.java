/*
 * Describes a video wallpaper. It holds both its remote fields and its local download state in
 * path and bytes. It is Serializable and Parcelable.
 */
package com.calnotix.livewp.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;

/**
 * 视频信息
 */
public class VideoInfo implements Serializable, Parcelable {
    public String url;
    public String id;
    public String title;
    public String cover;
    public long duration;
    public long size;// 大小
    public long timestamp;
    public int voice;

    /**
     * Local file location and the byte count held there; isAvailable compares bytes with size.
     */
    public String path;
    public long bytes;

    public VideoInfo() {
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares only url, so ids, titles and local state are ignored. A null url makes
        // the result false.
        return url != null && obj instanceof VideoInfo && url.equals(((VideoInfo) obj).url);
    }

    public boolean isAvailable() {
        // The video is ready only when a path is set, size is non-zero, the file exists and bytes
        // equals size. For example, size 1024 with bytes 1024 and an existing file passes, while
        // bytes 512 fails.
        return path != null && size != 0 && new File(path).exists() && size == bytes;
    }

    /**
     * Reads in the order writeToParcel writes: id, title, url, cover, duration, timestamp, size,
     * voice, path, bytes. This differs from the declaration order, so the two lists must change
     * together.
     */
    protected VideoInfo(Parcel in) {
        id = in.readString();
        title = in.readString();
        url = in.readString();
        cover = in.readString();
        duration = in.readLong();
        timestamp=in.readLong();
        size=in.readLong();
        voice=in.readInt();
        path=in.readString();
        bytes=in.readLong();
    }

    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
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
        dest.writeString(cover);
        dest.writeLong(duration);
        dest.writeLong(timestamp);
        dest.writeLong(size);
        dest.writeInt(voice);
        dest.writeString(path);
        dest.writeLong(bytes);
    }
}
