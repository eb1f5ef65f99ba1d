/*
 * Callbacks a list screen fires when the user refreshes or loads more.
 */
package com.calnotix.callkit.analytics;

public interface RefreshTracker {

    /** 下拉刷新 */
    void onPullRefresh();

    /** 上拉加载更多 */
    void onLoadMore();
}
