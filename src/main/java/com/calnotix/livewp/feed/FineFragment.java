/*
 * Shows a vertical list of channels loaded from DataService.API.readFineList inside a
 * pull-to-refresh layout, and routes taps on list items. A ChannelDetails item is posted on
 * EventBus, and a FeedInfo item opens VideoInfoActivity with a list holding only that feed.
 * onViewCreated builds the list and calls autoLoad, which fetches at most once per 30 minutes. A
 * user pull calls readItemList directly. mCallback holds the one pending request: it is disposed
 * before a new one starts and when the view is destroyed, and it is cleared on completion.
 */
package com.calnotix.livewp.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.ChannelDetails;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.RespInfo;
import com.calnotix.livewp.http.DataService;
import com.calnotix.livewp.http.HttpCallback;
import com.calnotix.livewp.video.VideoInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class FineFragment extends Fragment {

    //等待数据请求
    private HttpCallback mCallback;
    private FineAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    //上一次加载数据时间， 避免过快加载
    private long mLoadTime;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fine, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.fine_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is created once and kept when the view is recreated, so the last loaded list
        // shows again until a new load replaces it.
        if (mAdapter == null) {
            mAdapter = new FineAdapter(new ItemViewListener() {
                @Override
                public void onItemClicked(View view, int position, int itemId, Object arg) {
                    if (arg instanceof ChannelDetails) {
                        //嘉宾频道跳转
                        EventBus.send(arg);
                    } else if (arg instanceof FeedInfo) {
                        // Opens that wallpaper's detail page, as the feed does
                        FeedInfo feed = (FeedInfo) arg;
                        // A type of 0 carries its media in video and any other type carries it in
                        // image, so the id is copied onto whichever one is filled.
                        if (feed.type == 0) {
                            feed.video.id = feed.id;
                        } else {
                            feed.image.id = feed.id;
                        }
                        ArrayList<FeedInfo> list = new ArrayList<>();
                        list.add(feed);
                        // The detail page gets a one-item list at index 0 and uses the feed's
                        // category as its page.
                        startActivity(new Intent(getActivity(), VideoInfoActivity.class)
                                .putParcelableArrayListExtra("video", list)
                                .putExtra("index", 0)
                                .putExtra("page", feed.category));
                    }
                }
            });
        }
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        mRecyclerView.setHasFixedSize(true);
        // The root of fragment_fine is itself the SwipeRefreshLayout, so this cast depends on that
        // layout keeping it as the root.
        mSwipeLayout = (SwipeRefreshLayout) view;
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FineFragment.this.readItemList();
            }
        });
        mSwipeLayout.setProgressBackgroundColorSchemeColor(0xFFF2F2F2);
        mSwipeLayout.setColorSchemeColors(0xFF0000A0);
        autoLoad();
    }

    @Override
    public void onDestroyView() {
        // Detaching lets the kept adapter drop the old RecyclerView. The pending request is
        // released with the view because its handler uses mSwipeLayout, and the load time is
        // cleared so that the next view loads again.
        mRecyclerView.setAdapter(null);
        mRecyclerView = null;
        mSwipeLayout = null;
        if (mCallback != null) {
            mCallback.dispose();
            mCallback = null;
            mLoadTime = 0;
        }
        super.onDestroyView();
    }

    public void autoLoad() {
        //自动加载
        long time = System.currentTimeMillis();
        // 1000 * 60 * 30 is 1,800,000 ms, or 30 minutes. While mLoadTime is 0 the check passes, so
        // the first view loads. A call 10 minutes after the last load does nothing.
        if (mLoadTime + 1000 * 60 * 30 < time) {
            mLoadTime = time;
            readItemList();
            // The spinner is switched on by hand because setRefreshing does not fire onRefresh;
            // only a user pull does that.
            mSwipeLayout.setRefreshing(true);
        }
    }

    public void readItemList() {
        // Disposing the older request keeps only one in flight, so a late reply cannot overwrite a
        // newer list.
        if (mCallback != null) {
            mCallback.dispose();
        }
        mCallback = HttpCallback.apply(DataService.API.readFineList()).subscribeWith(new HttpCallback<RespInfo<List<ChannelDetails>, Object>>() {
            @Override
            protected void onCompleted(RespInfo<List<ChannelDetails>, Object> value) {
                // Clearing mCallback marks that no request is pending. The spinner stops either
                // way, and a null or empty result leaves the current list as it was.
                mCallback = null;
                mSwipeLayout.setRefreshing(false);
                if (value == null || value.data == null || value.data.result == null
                        || value.data.result.size() <= 0) {

                } else {
                    //过滤出视频直播间
                    mAdapter.filterItemList(value.data.result);
                    // resetList shows the same list that filterItemList was given just before.
                    mAdapter.resetList(value.data.result);
                }
            }
        });
    }
}
