/*
 * Describes one wallpaper feed item with its nested video and image info. It is both Serializable
 * and Parcelable.
 */
package com.calnotix.livewp.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * 视频壁纸
 */
public class FeedInfo implements Serializable ,Parcelable {
    public long createTime;// 创建时间
    public long pv;// 观看人数
    public String category;// 分类
    public List<String> tags;
    public String id;// ID
    public VideoInfo video;// 视频信息
    public int type;// 类型
    public ImageInfo image;// 图片信息


    public FeedInfo() {
    }

    /**
     * Parcel data has no field names, so this constructor must read in exactly the order
     * writeToParcel writes: createTime, pv, category, tags, id, video, type, image. A new field
     * must be added at the same position in both methods.
     */
    protected FeedInfo(Parcel in) {
        createTime = in.readLong();
        pv = in.readLong();
        category = in.readString();
        tags = in.createStringArrayList();
        id = in.readString();
        // Nested objects are read with their own class loader. A null written by writeParcelable
        // comes back as null.
        video = in.readParcelable(VideoInfo.class.getClassLoader());
        type = in.readInt();
        image=in.readParcelable(ImageInfo.class.getClassLoader());
    }

    public static final Creator<FeedInfo> CREATOR = new Creator<FeedInfo>() {
        @Override
        public FeedInfo createFromParcel(Parcel in) {
            return new FeedInfo(in);
        }

        @Override
        public FeedInfo[] newArray(int size) {
            return new FeedInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any change to this order must be mirrored in the Parcel constructor, or every later field is
     * read from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(createTime);
        dest.writeLong(pv);
        dest.writeString(category);
        dest.writeStringList(tags);
        dest.writeString(id);
        dest.writeParcelable(video, flags);
        dest.writeInt(type);
        dest.writeParcelable(image,flags);
    }
}
