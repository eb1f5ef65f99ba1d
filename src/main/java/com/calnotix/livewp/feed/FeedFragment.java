/*
 * Shows one channel's feed as a two-column grid, with pull-to-refresh, loading of further pages at
 * the list end, and two stacked tab views switching between the "data" and "hot" lists. Every load
 * goes through readItemList, which cancels any pending request, keeps the new one in mCallback
 * until it completes, then replaces or extends the adapter list. mCurrentType picks both the query
 * and the tab drawn in front; a tab click flips it, reloads and runs the swap animation, and
 * mIsAnimating blocks clicks meanwhile. Item clicks open VideoInfoActivity with the whole loaded
 * list.
 */
package com.calnotix.livewp.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.adapter.WrapAdapter;
import com.calnotix.callkit.feed.GridSpacingDecoration;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.RespInfo;
import com.calnotix.livewp.http.DataService;
import com.calnotix.livewp.http.HttpCallback;
import com.calnotix.livewp.video.VideoInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends Fragment implements ItemViewListener {

    public static final int DURATION = 1000;
    private ViewGroup mRoot;
    /**
     * Resting downward shift, in pixels, of the tab view drawn in front.
     */
    private int mOffset;
    /**
     * Distance in pixels that a tab view travels during the swap animation.
     */
    private int mTrans;
    /**
     * Tab views indexed by list type: 0 is the latest view and 1 is the hot view. Each view
     * carries its index as its tag.
     */
    private View[] mType = new View[2];
    private RecyclerView mRecyclerView;
    private WrapAdapter mWrapAdapter;
    private FeedAdapter mFeedAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Non-null while a request is pending; the scroll listener only starts a load while this is
     * null.
     */
    private HttpCallback mCallback;
    private int mSpacing;
    private String mFeedId;
    /**
     * Time in milliseconds of the last automatic refresh, 0 until the first one.
     */
    private long mLoadTime;
    AccelerateDecelerateInterpolator mAccelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    AccelerateInterpolator mAccelerateInterpolator = new AccelerateInterpolator();
    DecelerateInterpolator mDecelerateInterpolator = new DecelerateInterpolator();
    private boolean mIsAnimating;
    /**
     * 0 queries "data" and 1 queries "hot"; the value also indexes mType for the tab shown in
     * front.
     */
    private int mCurrentType;

    /**
     * Stores the channel id as the "feedId" argument, which onViewCreated reads back into mFeedId.
     */
    public static FeedFragment create(String channelId) {
        Bundle bundle = new Bundle();
        bundle.putString("feedId", channelId);
        FeedFragment fragment = new FeedFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRoot = (ViewGroup) view;
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFeedId = bundle.getString("feedId");
        }
        mOffset = getResources().getDimensionPixelSize(R.dimen.x45);
        mTrans = getResources().getDimensionPixelSize(R.dimen.x60);
        mType[0] = view.findViewById(R.id.latest);
        mType[1] = view.findViewById(R.id.hot);
        // Both tabs are removed and re-added so that the current one is added last and is
        // therefore drawn above the other. The current tab rests shifted by mOffset, while the
        // other tab sits at 0.
        mRoot.removeView(mType[0]);
        mRoot.removeView(mType[1]);
        mRoot.addView(mType[1 - mCurrentType]);
        mRoot.addView(mType[mCurrentType]);
        mType[1 - mCurrentType].setTranslationY(0f);
        mType[mCurrentType].setTranslationY(mOffset);
        for (int i = 0; i < mType.length; i++) {
            mType[i].setTag(i);
            mType[i].setOnClickListener(mTypeClickListener);
        }
        mSpacing = getResources().getDimensionPixelSize(R.dimen.x12);
        mRecyclerView = view.findViewById(R.id.item_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // header and view types 0/1 take the full row
                if (position == 0) {
                    return 2;
                }
                switch (mWrapAdapter.getItemViewType(position)) {
                    case 0:
                    case 1:
                        return 2;
                    default:
                        // Any other type fills one of the two columns.
                        return 1;
                }
            }
        });
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setLayoutManager(layoutManager);
        GridSpacingDecoration decor = new GridSpacingDecoration(mSpacing, mSpacing, true);
        decor.setApplyTopToAll(true);
        decor.setHasHeader(true);
        mRecyclerView.addItemDecoration(decor);
        mRecyclerView.setHasFixedSize(true);
        // The adapters are kept across view re-creation, so items loaded earlier show again when
        // the view comes back.
        if (mFeedAdapter == null) {
            mFeedAdapter = new FeedAdapter(this);
        }
        if (mWrapAdapter == null) {
            mWrapAdapter = new WrapAdapter(mFeedAdapter);
        }
        mRecyclerView.setAdapter(mWrapAdapter);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page only when all of these hold: no request is pending, the list
                // is not scrolling up, the wrapper still allows more, and the last wrapper
                // position is fully visible.
                if (mCallback == null && dy >= 0 && mWrapAdapter.canLoadMore()
                        && ((GridLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition()
                        == mWrapAdapter.getItemCount() - 1) {
                    readItemList(false);
                }
            }
        });

        mSwipeLayout = view.findViewById(R.id.swipe);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                readItemList(true);
            }
        });
        mSwipeLayout.setProgressBackgroundColorSchemeColor(0xFFF2F2F2);
        mSwipeLayout.setColorSchemeColors(0xFF0000A0);
        // Runs on every view creation, but autoLoad itself skips the load if the last one was
        // recent.
        autoLoad();
    }

    private View.OnClickListener mTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while the animation runs. Only a click on the tab at index
            // mCurrentType switches lists; a click on the other tab does nothing.
            if (!mIsAnimating) {
                int index = (int) v.getTag();
                if (index == mCurrentType) {
                    // The type flips before readItemList and animate run, so both of them use the
                    // newly chosen type.
                    mCurrentType = 1 - index;
                    if (mSwipeLayout != null) {
                        mSwipeLayout.setRefreshing(true);
                    }
                    readItemList(true);
                    animate();
                }
            }
        }
    };

    /**
     * Runs three animators. toBack carries the old tab down to mTrans + mOffset and back to 0 over
     * DURATION. Meanwhile toFront lifts the new tab to -mTrans in half that time. When toFront
     * ends, the views are re-added so that the new tab is drawn in front, and then toFront2 drops
     * it from -mTrans to its resting mOffset. mIsAnimating is set when toFront starts, cleared
     * when toFront ends, and set again by toFront2 until that animator ends.
     */
    private void animate() {
        ValueAnimator toFront2 = ObjectAnimator.ofFloat(mType[mCurrentType], "translationY", -mTrans, mOffset);
        toFront2.setInterpolator(mDecelerateInterpolator);
        toFront2.setDuration(DURATION / 2);
        toFront2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mIsAnimating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                mIsAnimating = true;
            }
        });
        // Starts from wherever the view stands now, which is 0 for a tab that was behind.
        ValueAnimator toFront = ObjectAnimator.ofFloat(mType[mCurrentType], "translationY", mType[mCurrentType].getTranslationY(), -mTrans);
        toFront.setDuration(DURATION / 2);
        toFront.setInterpolator(mAccelerateInterpolator);
        toFront.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mIsAnimating = false;
                // Removing and re-adding both views changes only the draw order; the new tab is
                // added last so it lands in front.
                mRoot.removeView(mType[mCurrentType]);
                mRoot.removeView(mType[1 - mCurrentType]);
                mRoot.addView(mType[1 - mCurrentType]);
                mRoot.addView(mType[mCurrentType]);
                toFront2.start();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                mIsAnimating = true;
            }
        });
        ValueAnimator toBack = ObjectAnimator.ofFloat(mType[1 - mCurrentType], "translationY", mType[1 - mCurrentType].getTranslationY(), mTrans + mOffset, 0f);
        toBack.setInterpolator(mAccelerateDecelerateInterpolator);
        toBack.setDuration(DURATION);
        toBack.start();
        toFront.start();
    }

    @Override
    public void onDestroyView() {
        // The pending request is disposed because its completion calls mSwipeLayout, which is null
        // from here on, and the load time is cleared so that the next view loads again.
        mRecyclerView.setAdapter(null);
        mRecyclerView = null;
        mSwipeLayout = null;
        if (mCallback != null) {
            mCallback.dispose();
            mCallback = null;
            mLoadTime = 0;
        }
        // Cleared so that a recreated view starts out accepting tab clicks.
        mIsAnimating = false;
        super.onDestroyView();
    }

    /**
     * Refreshes at most once per half hour: 3600000 / 2 is 1,800,000 ms, so after a load at time
     * t, any call before t + 30 minutes does nothing. The first call always loads, because
     * mLoadTime starts at 0. mSwipeLayout must already be set, as it is in onViewCreated before
     * this method is called.
     */
    public void autoLoad() {
        long time = System.currentTimeMillis();
        if (mLoadTime + 3600000l / 2 < time) {
            mLoadTime = time;
            readItemList(true);
            mSwipeLayout.setRefreshing(true);
        }
    }

    /**
     * down true refreshes the list from the start. down false requests the page that follows the
     * last loaded item, keyed by that item's createTime.
     */
    public void readItemList(boolean down) {
        if (mCallback != null) {
            mCallback.dispose();
        }
        // getItemCount includes the header, so size - 2 is the last list index. With 10 items the
        // count is 11, and itemAt(9) supplies the since value. On a refresh, since stays -1.
        int size = mFeedAdapter.getItemCount();
        long since = -1;
        if (size > 0 && !down) {
            since = mFeedAdapter.itemAt(size - 2).createTime;
        }
        mCallback = HttpCallback.apply(DataService.API.readLabelVideoList(mCurrentType == 0 ? "data" : "hot", mFeedId, since, down ? "DOWN" : "UP"))
                .subscribeWith(new HttpCallback<RespInfo<List<FeedInfo>, Object>>() {
                    @Override
                    protected void onCompleted(RespInfo<List<FeedInfo>, Object> value) {
                        // Cleared first, so the scroll listener can trigger another load once this
                        // one has finished.
                        mCallback = null;
                        mSwipeLayout.setRefreshing(false);
                        if (value != null && value.data != null && value.data.result != null) {
                            if (value.data.result.size() > 0) {
                                // Each entry's id is copied into its video or image part, using
                                // the same type test as FeedAdapter, so that a part carries the id
                                // when it is passed on alone.
                                for (FeedInfo feed : value.data.result) {
                                    if (feed.type == 0) {
                                        feed.video.id = feed.id;
                                    } else {
                                        feed.image.id = feed.id;
                                    }
                                }
                                // A refresh resets the wrapper's state before replacing the list;
                                // a load-more only appends.
                                if (down) {
                                    mWrapAdapter.reset();
                                    mFeedAdapter.resetList(value.data.result);
                                } else {
                                    mFeedAdapter.appendList(value.data.result);
                                }
                            } else if (!down) {
                                mWrapAdapter.setNoMoreData();
                            }
                        } else {
                            // A missing response, data or result is shown as a load error, in
                            // either direction.
                            mWrapAdapter.setLoadError(true);
                        }
                    }
                });
    }

    @Override
    public void onItemClicked(View view, int position, int itemId, Object arg) {
        switch (itemId) {
            case R.id.footer_view://点击重试
                mWrapAdapter.setLoadError(false);
                readItemList(false);
                break;
            case R.id.empty_view://点击重新加载
                mWrapAdapter.setLoadError(false);
                readItemList(true);
                break;
            default:
                // position - 1 removes the header row, so the index points into the list passed as
                // "video".
                startActivity(new Intent(getActivity(), VideoInfoActivity.class)
                        .putParcelableArrayListExtra("video", (ArrayList) mFeedAdapter.itemList())
                        .putExtra("index", position - 1)
                        .putExtra("page", mFeedId));
                break;
        }
    }

}
