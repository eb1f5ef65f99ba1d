/*
 * Maps pull-to-refresh and load-more on the main feed to fixed event names passed to
 * EventTracker.track.
 */
package com.calnotix.callkit.analytics;

public class FeedRefreshTracker implements RefreshTracker {

    @Override
    public void onPullRefresh() {
        EventTracker.track("sdk_feed_ptr");
    }

    @Override
    public void onLoadMore() {
        EventTracker.track("sdk_feed_more");
    }
}
