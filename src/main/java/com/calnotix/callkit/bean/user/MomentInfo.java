/*
 * Feed entry model: a moment's author, time and text plus optional images, audio or video, with
 * getItemType choosing the row layout from the media present.
 */
package com.calnotix.callkit.bean.user;

import com.calnotix.callkit.bean.ImageInfo;

import java.util.List;

/**
 * A user's moment: text with images or audio, or a video. userList is set only on the row of
 * recommended users.
 */
public class MomentInfo {
    public List<UserInfo> userList;
    public long create_time;
    public UserInfo user;
    public String content;
    public List<ImageInfo> images;
    public Audio audio;
    public Video video;

    /**
     * 1 for a video moment, 0 otherwise.
     */
    public int getItemType() {
        // Only the video field decides: a moment with both images and a video still counts as type
        // 1, and one with audio alone is 0.
        return video != null ? 1 : 0;
    }

    public static class Audio {
        public String audio_url;
        /**
         * In milliseconds.
         */
        public long duration;
    }

    public static class Video {
        public String cover;
        public String video_url;
    }
}
