/*
 * Reports refresh, paging and media actions on a user's feed as fixed EventTracker.track events.
 * It adds picture and audio events to the two RefreshTracker callbacks.
 */
package com.calnotix.callkit.analytics;

public class UserFeedTracker implements RefreshTracker {

    @Override
    public void onPullRefresh() {
        EventTracker.track("sdk_user_ptrd");
    }

    @Override
    public void onLoadMore() {
        EventTracker.track("sdk_user_more");
    }

    public void onClickPicture() {
        EventTracker.track("sdk_click_picture");
    }

    public void onPlayAudio() {
        EventTracker.track("sdk_play_audio");
    }

    public void onStopAudio() {
        EventTracker.track("sdk_stop_audio");
    }
}
