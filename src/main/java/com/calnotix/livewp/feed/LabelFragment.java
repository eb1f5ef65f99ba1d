/*
 * Shows one label's feed in a three-column grid and pages through it from
 * DataService.API.readLabelVideoList, asking for "data" or "hot" order according to the isLatest
 * argument. LabelAdapter holds the feeds and is wrapped by WrapAdapter, which is told about load
 * errors and the end of the data. Taps with the empty_view or footer_view ids retry, and other
 * taps open VideoInfoActivity on the whole list. Loads start from autoLoad, from the activity's
 * pull-to-refresh, from scrolling to the last row, or from a retry tap. The host must be a
 * LabelActivity, whose spinner this fragment drives.
 */
package com.calnotix.livewp.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.adapter.WrapAdapter;
import com.calnotix.callkit.feed.GridSpacingDecoration;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.RespInfo;
import com.calnotix.livewp.feed.style.VideoViewHolder;
import com.calnotix.livewp.http.DataService;
import com.calnotix.livewp.http.HttpCallback;
import com.calnotix.livewp.video.VideoInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class LabelFragment extends Fragment implements ItemViewListener {
    private int mSpacing;
    private RecyclerView mRecyclerView;
    private WrapAdapter mWrapAdapter;
    private LabelAdapter mFeedAdapter;
    //加载数据上一次时间
    private long mLoadTime;
    /**
     * Non-null only while a request is pending; onCompleted and onDestroyView set it back to null.
     * While it is set, scroll paging is blocked.
     */
    private HttpCallback<RespInfo<List<FeedInfo>, Object>> mCallback;
    //页ID
    private String mId;
    //标签最新 还是 最热
    private boolean mIsLatest;

    public static LabelFragment newInstance(String page, boolean isLatest) {
        Bundle bundle = new Bundle();
        bundle.putString("id", page);
        bundle.putBoolean("isLatest", isLatest);
        LabelFragment fragment = new LabelFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page id and order come from the arguments that newInstance sets, and the system
        // keeps those arguments when it recreates the fragment.
        mId = getArguments().getString("id");
        mIsLatest = getArguments().getBoolean("isLatest");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed_no_refresh, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //添加间距
        mSpacing = getResources().getDimensionPixelSize(R.dimen.x3);
        mRecyclerView = view.findViewById(R.id.item_list);
        // The grid has three spans, and the lookup below gives most rows one span, so feed cells
        // sit three to a row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int span;
                //类型0和1占整行
                switch (mWrapAdapter.getItemViewType(position)) {
                    case 0:
                    case 1:
                        span = 3;
                        break;
                    default:
                        span = 1;
                        break;
                }
                return span;
            }
        });
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setLayoutManager(layoutManager);
        GridSpacingDecoration decor = new GridSpacingDecoration(mSpacing, mSpacing, true);
        decor.setApplyTopToAll(true);
        mRecyclerView.addItemDecoration(decor);
        mRecyclerView.setHasFixedSize(true);
        // Both adapters are kept when the view is recreated, so the loaded feed and the paging
        // state return with the new view.
        if (mFeedAdapter == null) {
            mFeedAdapter = new LabelAdapter(this);
        }
        if (mWrapAdapter == null) {
            mWrapAdapter = new WrapAdapter(mFeedAdapter);
        }
        mRecyclerView.setAdapter(mWrapAdapter);
        mRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        //添加滑动监听
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //是否滑到底部, 加载更多数据
                if (mCallback == null && dy >= 0 && mWrapAdapter.canLoadMore()) {
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (lastVisibleItem == mWrapAdapter.getItemCount() - 1) {
                        readItemList(false);
                    }
                }
            }
        });
        //自动加载数据
        autoLoad();
    }

    @Override
    public void onDestroyView() {
        // Detaching lets the kept adapters drop the old RecyclerView. Disposing the request keeps
        // onCompleted from running after the view is gone.
        mRecyclerView.setAdapter(null);
        mRecyclerView = null;
        if (mCallback != null) {
            mCallback.dispose();
            mCallback = null;
        }
        super.onDestroyView();
    }

    public void autoLoad() {
        //自动加载
        long time = System.currentTimeMillis();
        // This uses the same 30-minute window, 1,800,000 ms. mLoadTime is not cleared in
        // onDestroyView, so a view recreated within that window shows the kept list without
        // reloading.
        if (mLoadTime + 1000 * 60 * 30 < time) {
            mLoadTime = time;
            readItemList(true);
            ((LabelActivity) getActivity()).setRefreshing(true);
        }
    }

    /**
     * refresh true reloads from the start with sinceId -1 and direction "DOWN", then replaces the
     * list. refresh false pages on from the last item's createTime with "UP" and appends. For
     * example, a last createTime of 1500 gives sinceId 1500.
     */
    public void readItemList(final boolean refresh) {
        // A new call drops the pending one, so a refresh replaces an unfinished page load. A page
        // load that drops a pending refresh also stops its spinner.
        if (mCallback != null) {
            mCallback.dispose();
            if (!refresh) {
                ((LabelActivity) getActivity()).setRefreshing(false);
            }
        }
        // -1 means start from the beginning. It is sent on a refresh, and also when paging an
        // empty list, where it goes with "UP".
        long sinceId = -1L;
        // The count comes from the inner LabelAdapter, whose items are all FeedInfo, so
        // itemAt(count - 1) is the last feed.
        int count = mFeedAdapter.getItemCount();
        if (count > 0 && !refresh) {
            FeedInfo feedInfo = mFeedAdapter.itemAt(count - 1);
            sinceId = feedInfo.createTime;
        }

        mCallback = HttpCallback.apply(DataService.API.readLabelVideoList(mIsLatest ? "data" : "hot"
                , mId, sinceId, refresh ? "DOWN" : "UP"))
                .subscribeWith(new HttpCallback<RespInfo<List<FeedInfo>, Object>>() {
                    @Override
                    protected void onCompleted(RespInfo<List<FeedInfo>, Object> value) {
                        // Clearing mCallback first lets scroll paging start again.
                        mCallback = null;
                        if (refresh) {
                            //向下刷新
                            ((LabelActivity) getActivity()).setRefreshing(false);
                        }
                        // A null anywhere in the reply counts as a load error. An empty result
                        // leaves a refresh unchanged but marks the end of data when paging.
                        if (value == null || value.data == null || value.data.result == null) {
                            //网络或其他异常
                            mWrapAdapter.setLoadError(true);
                        } else if (value.data.result.size() > 0) {
                            for (FeedInfo feedInfo : value.data.result) {
                                // Copies the feed id onto its video or picture, by type.
                                if (feedInfo.type == 0) {
                                    feedInfo.video.id = feedInfo.id;
                                } else {
                                    feedInfo.image.id = feedInfo.id;
                                }
                            }
                            if (refresh) {
                                // The wrap adapter is reset together with the list, so both start
                                // over from the new first page.
                                mWrapAdapter.reset();
                                mFeedAdapter.resetList(value.data.result);
                            } else
                                mFeedAdapter.appendList(value.data.result);
                        } else if (!refresh) {
                            mWrapAdapter.setNoMoreData();
                        }
                    }
                });
    }

    @Override
    public void onItemClicked(View view, int position, int itemId, Object arg) {
        // empty_view retries from the start and footer_view retries the next page; both clear the
        // error flag before loading. Any other id opens the tapped feed.
        switch (itemId) {
            case R.id.empty_view:
                //点击重试
                mWrapAdapter.setLoadError(false);
                readItemList(true);
                break;
            case R.id.footer_view:
                //点击加载
                mWrapAdapter.setLoadError(false);
                readItemList(false);
                break;
            default:
                //跳转播放
                startActivity(new Intent(getActivity(), VideoInfoActivity.class)
                        .putParcelableArrayListExtra("video", (ArrayList) mFeedAdapter.itemList())
                        .putExtra("index", position)
                        .putExtra("page", mId)

                );
                break;
        }
    }


    /**
     * Every row uses label_item_view and a LabelHolder, whatever the view type.
     */
    public static class LabelAdapter extends BaseAdapter<LabelHolder, FeedInfo> {

        public LabelAdapter(ItemViewListener listener) {
            super(listener);
        }

        @Override
        public LabelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LabelHolder(createView(parent, R.layout.label_item_view), mListener);
        }

        @Override
        public void onViewDetachedFromWindow(LabelHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Each holder is reset as its row leaves the window.
            holder.reset();
        }
    }

    /**
     * Adds a title to VideoViewHolder and binds picture feeds as well as video feeds.
     */
    public static class LabelHolder extends VideoViewHolder {

        public final TextView title;

        public LabelHolder(View itemView, ItemViewListener listener) {
            super(itemView, listener);
            title = itemView.findViewById(R.id.title);
        }

        @Override
        public void updateViewInfo() {
            // A picture has no video: its own url is the cover, with no duration.
            if (data.type == 0) {
                // A video feed keeps VideoViewHolder's own binding, then gets the video's title.
                super.updateViewInfo();
                title.setText(data.video.title);
            } else {
                ImageLoader.loadFromUrl(cover, data.image.url);
                duration.setText("");
                title.setText(data.image.title);
            }
        }
    }

}
