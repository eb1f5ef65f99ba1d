/*
 * Hosts a two-page ViewPager of LabelFragments for one label, whose id comes from the "id" extra
 * and is also shown as the title. Page 0 is latest and page 1 is hottest. The two tab labels and
 * the pager stay in step through the labels' tags and through onPageSelected, which also updates
 * mIndex. mIndex picks the fragment that pull-to-refresh reloads and whose view the
 * ScrollableLayout scrolls. The fragments call setRefreshing to drive the shared spinner.
 * Scrolling the header fades the large title out and fades the toolbar title and background in.
 */
package com.calnotix.livewp.feed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnotix.callkit.widgets.ScrollableHelper;
import com.calnotix.callkit.widgets.ScrollableLayout;
import com.calnotix.livewp.R;
import com.calnotix.livewp.base.BaseActivity;

public class LabelActivity extends BaseActivity implements ScrollableHelper.ScrollableContainer {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ScrollableLayout mScrollableLayout;
    //最热和最新的滑动类
    private ViewPager mViewPager;
    private PageAdapter mPageAdapter;
    //页面标签
    private TextView mTvLastest, mTvHotest;
    //页面title
    private TextView mTvTitle, mTvToolbarTitle;
    private ViewGroup mToolbarBg;

    //页面id
    private String mPageId;
    //页码
    private int mIndex;
    /**
     * Holds one fragment per page, indexed like the pager, so the current page can be reached
     * through mIndex.
     */
    private LabelFragment[] mFragments = new LabelFragment[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label);
        mPageId = getIntent().getStringExtra("id");
        // Without an id there is nothing to load, so the activity closes before any view is looked
        // up. The return stops the rest of onCreate from running.
        if (TextUtils.isEmpty(mPageId)) {
            finish();
            return;
        }
        mSwipeRefreshLayout = findViewById(R.id.swipe);
        mScrollableLayout = findViewById(R.id.scrollView);
        mViewPager = findViewById(R.id.view_pager);
        mTvLastest = findViewById(R.id.latest);
        mTvHotest = findViewById(R.id.hotest);
        mTvTitle = findViewById(R.id.tag_title);
        mTvToolbarTitle = findViewById(R.id.toolbar_tag_title);
        mToolbarBg = findViewById(R.id.toolbar);
        mTvTitle.setText(mPageId);
        mTvToolbarTitle.setText(mPageId);
        // The latest label starts selected, matching mIndex 0 and the pager's first page.
        mTvLastest.setSelected(true);
        // Each label's tag holds its page index, which the shared click listener reads back.
        mTvHotest.setTag(1);
        mTvLastest.setTag(0);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is unboxed and the pager moves only when the tapped label's page
                // differs. onPageSelected then updates the selected states.
                Integer tag = (Integer) v.getTag();
                if (tag != mViewPager.getCurrentItem()) {

                    mViewPager.setCurrentItem(tag);
                }
            }
        };
        mTvHotest.setOnClickListener(onClickListener);
        mTvLastest.setOnClickListener(onClickListener);
        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LabelActivity.this.finish();
            }
        });
        // Filled up front so that refresh and getScrollableView can index mFragments before the
        // pager asks for items, with the pages the pager restored after a recreation. Only index 0
        // is latest.
        for (int i = 0; i < mFragments.length; i++) {
            // "android:switcher:" followed by the pager id and the position is the tag
            // FragmentPagerAdapter gives its pages, so this finds pages the FragmentManager
            // restored.
            Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i);
            mFragments[i] = f instanceof LabelFragment ? (LabelFragment) f : LabelFragment.newInstance(mPageId, i == 0);
        }
        mPageAdapter = new PageAdapter(getSupportFragmentManager());
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                //切换，修改状态
                if (mIndex != position) {
                    mIndex = position;
                    mTvLastest.setSelected(position == 0);
                    mTvHotest.setSelected(position != 0);
                }
            }
        });
        mViewPager.setAdapter(mPageAdapter);
        // A pull reloads only the page at mIndex, from its start.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //刷新数据
                mFragments[mIndex].readItemList(true);
            }
        });
        mScrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int y, int maxY) {
                // y / maxY runs from 0 at the top to 1 when fully scrolled. For example, y 50 with
                // maxY 200 gives 0.25: the toolbar title and background are at 25% alpha and the
                // large title is at 75%.
                float scale = (y * 1.0f) / maxY;
                mTvToolbarTitle.setAlpha(scale);
                mTvTitle.setAlpha(1 - scale);
                mToolbarBg.setAlpha(scale);
            }
        });
        // Registers this activity as the container, so the helper asks getScrollableView for the
        // current page's view.
        mScrollableLayout.getHelper().setCurrentScrollableContainer(this);
    }

    /**
     * Called by LabelFragment. The null check covers the early finish in onCreate, where the
     * layout field is never set.
     */
    public void setRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    @Override
    public View getScrollableView() {
        // Returns the current page's root view, which is null until that fragment has created its
        // view.
        return mFragments[mIndex].getView();
    }

    public class PageAdapter extends FragmentPagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Slots are normally filled in onCreate, so a page is created here only when its slot
            // is still empty.
            if (mFragments[position] == null) {
                mFragments[position] = LabelFragment.newInstance(mPageId, position == 0);
            }
            return mFragments[position];
        }

        @Override
        public int getCount() {
            // The count is fixed at two, matching the length of mFragments and the two tab labels.
            return 2;
        }
    }
}
