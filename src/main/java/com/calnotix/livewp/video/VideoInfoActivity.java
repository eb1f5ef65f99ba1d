/*
 * Shows feed entries passed in through the launching Intent as vertical pages, one
 * VideoInfoFragment per entry, starting at the given index. Scrolling near the end of the list
 * asks for more entries older than the last entry's createTime. The reply is appended to the list
 * shared with the pager adapter, and the adapter is then refreshed. An empty reply stops further
 * loading. Pause and resume are passed on to the page on screen, and a FINISH event from a page
 * closes the activity.
 */
package com.calnotix.livewp.video;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.calnotix.livewp.R;
import com.calnotix.livewp.base.BaseActivity;
import com.calnotix.livewp.bean.FeedBean;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.RespInfo;
import com.calnotix.livewp.http.DataService;
import com.calnotix.livewp.http.HttpCallback;
import com.calnotix.livewp.widgets.VerticalViewPager;

import java.util.List;

public class VideoInfoActivity extends BaseActivity implements VideoInfoFragment.OnViewEventListener {

    private VerticalViewPager mViewPager;
    private PagerAdapter mAdapter;
    private List<FeedInfo> mList;
    private int mIndex;
    /**
     * Only the page at this starting position is created with the true flag; mIndex, unlike this,
     * follows the selected page.
     */
    private int mInitIndex;
    private String mFeedId;
    /**
     * Set before a request starts and cleared when it completes, so the many onPageScrolled calls
     * start at most one request at a time.
     */
    private boolean mIsLoadingMore;
    /**
     * Set once the server returns no more entries, after which scrolling never requests again.
     */
    private boolean mLoadMoreEnd;
    /**
     * The request in flight, if any; disposed before a new one and in onDestroy so no reply
     * arrives after the activity is gone.
     */
    private HttpCallback<RespInfo<FeedBean, Object>> mCallback;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_info);
        Fresco.getImagePipeline().clearMemoryCaches();
        findViewById(R.id.custom_title_bar).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        mList = intent.getParcelableArrayListExtra("video");
        mIndex = intent.getIntExtra("index", 0);
        mInitIndex = mIndex;
        mFeedId = intent.getStringExtra("page");
        mViewPager = findViewById(R.id.view_pager);
        mAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mIndex);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With 10 entries the offset is 8, so scrolling at position 8 or 9 loads more;
                // with one entry any scroll does.
                int offset = mList.size() > 1 ? mList.size() - 2 : 0;
                if(!mLoadMoreEnd && !mIsLoadingMore && position >= offset){
                    mIsLoadingMore = true;
                    loadMore();
                }
            }

            @Override
            public void onPageSelected(int position) {
                mIndex = position;
            }
        });
    }

    private void loadMore(){
        if(mCallback != null){
            mCallback.dispose();
        }
        // The last entry's createTime is the cursor, and "UP" asks for entries after it in that
        // direction.
        long createTime = mList.get(mList.size() - 1).createTime;
        mCallback = HttpCallback.apply(DataService.API.readVideoList(mFeedId, createTime, "UP"))
                .subscribeWith(new HttpCallback<RespInfo<FeedBean, Object>>(){
                    @Override
                    protected void onCompleted(RespInfo<FeedBean, Object> value) {
                        mCallback = null;
                        mIsLoadingMore = false;
                        // A null reply clears the loading flag without ending paging, so a later
                        // scroll tries again.
                        if(value == null || value.data == null || value.data.result == null){
                            return;
                        }

                        if(value.data.result.data.size() > 0){
                            for(FeedInfo info : value.data.result.data){
                                // Each video or picture takes the id of its feed entry.
                                if (info.type == 0) {
                                    info.video.id = info.id;
                                } else {
                                    info.image.id = info.id;
                                }
                            }
                            mList.addAll(value.data.result.data);
                            // Needed so getCount picks up the appended entries and the pager can
                            // scroll onto them.
                            mAdapter.notifyDataSetChanged();
                        }else{
                            mLoadMoreEnd = true;
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (mCallback != null) {
            mCallback.dispose();
            mCallback = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // true tells the visible page the activity is going to the background; onResume sends
        // false.
        resumeShownPage(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeShownPage(false);
    }

    // Forwards going to the background and back to the page on screen
    private void resumeShownPage(boolean background) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The pager's adapter marks its current fragment with a visible hint, so only the page
            // on screen is told.
            if (fragment instanceof VideoInfoFragment && fragment.getUserVisibleHint()) {
                ((VideoInfoFragment) fragment).resume(background);
            }
        }
    }

    @Override
    public void onViewEvent(VideoInfoFragment.ViewEvent event) {
        switch (event){
            case FINISH:
                finish();
                break;
        }
    }

    private class PagerAdapter extends FragmentStatePagerAdapter{
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The adapter creates fragments on demand as pages are reached, so any page at the
            // starting position gets the true flag.
            return VideoInfoFragment.newInstance(mList.get(position), position==mInitIndex);
        }

        @Override
        public int getCount() {
            return mList.size();
        }
    }
}
