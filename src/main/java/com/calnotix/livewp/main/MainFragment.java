/*
 * Shows one pager page per loaded channel, with a tab strip and a grid list of the channels that
 * can slide in to jump between them. The pager, the tabs, the grid and events from EventBus all
 * drive the same ViewPager, and mChannelIndex tracks the selected page so the grid can highlight
 * it when opened. The event subscription is made in onViewCreated and disposed in onDestroyView.
 */
package com.calnotix.livewp.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.calnotix.callkit.adapter.BaseAdapter;
import com.calnotix.callkit.adapter.ItemViewHolder;
import com.calnotix.callkit.adapter.ItemViewListener;
import com.calnotix.callkit.feed.FeedFragment;
import com.calnotix.callkit.unity.EventBus;
import com.calnotix.livewp.R;
import com.calnotix.livewp.bean.ChannelDetails;
import com.calnotix.livewp.bean.ChannelInfo;
import com.calnotix.livewp.service.ServiceExtra;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

/**
 * 主窗体：显示渠道列表
 */
public class MainFragment extends Fragment {

    // 当前渠道
    private int mChannelIndex;
    // 所有渠道
    private ChannelInfo[] mChannelInfos;

    // 根窗体
    private ViewGroup mRoot;
    // 渠道页面
    private View mChannelView;
    // 渠道按钮
    private View mChannelButton;
    // 渠道组件
    private TabLayout mTabLayout;
    // 页面适配器
    private FragmentPagerAdapter mPagerAdapter;
    // 渠道适配器
    private ChannelAdapter mAdapter;
    // 消息接收器
    private Disposable mEventReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRoot = (ViewGroup) view;

        // 载入渠道列表
        mChannelInfos = MainLoader.loadChannelList(getContext());

        ViewPager viewPager = view.findViewById(R.id.remote_list);

        mPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            // Keeps one fragment per position so getItem returns the same instance for a position
            // instead of building a new one.
            final Fragment[] fragments = new Fragment[mChannelInfos.length];

            @Override
            public Fragment getItem(int position) {
                if (fragments[position] == null) {
                    // The channel key picks the page type: "smlt" and "fine" have their own
                    // fragments, and every other key gets a feed fragment built for that key.
                    switch (mChannelInfos[position].key) {
                        case "smlt": {
                            fragments[position] = new FeedFragment();
                            break;
                        }
                        case "fine": {
                            fragments[position] = new com.calnotix.livewp.feed.FineFragment();
                            break;
                        }
                        default: {
                            fragments[position] = com.calnotix.livewp.feed.FeedFragment.create(mChannelInfos[position].key);
                            break;
                        }
                    }
                }
                return fragments[position];
            }

            @Override
            public int getCount() {
                return mChannelInfos.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mChannelInfos[position].name;
            }
        };

        viewPager.setAdapter(mPagerAdapter);

        mTabLayout = view.findViewById(R.id.pager_tab);

        mTabLayout.setupWithViewPager(viewPager);

        mChannelView = view.findViewById(R.id.channel_view);
        mChannelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChannelView();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.channel_list);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(mAdapter = new ChannelAdapter(new ItemViewListener() {
            @Override
            public void onItemClicked(View view, int position, int itemId, Object data) {
                // A grid pick moves the pager, which fires onPageSelected to update mChannelIndex,
                // and then closes the grid.
                viewPager.setCurrentItem(position);
                toggleChannelView();
            }
        }));
        mAdapter.insertItem(mChannelInfos);

        mChannelButton = view.findViewById(R.id.channel_button);
        mChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChannelView();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mChannelIndex = position;
                // Records the page switch under a key-based name; e.g. key "fine" gives
                // "1_fine_button".
                ServiceExtra.onEvent(getActivity(), "1_" + mChannelInfos[position].key + "_button");
            }
        });


        // Index 0 is always read, so the list must not be empty; when the first channel is "smlt"
        // the pager starts on page 1, which then must exist.
        if ("smlt".equals(mChannelInfos[0].key)) {
            mChannelIndex = 1;
            viewPager.setCurrentItem(1);
        } else {
            getActivity().findViewById(R.id.user).setVisibility(View.GONE);
            ServiceExtra.onEvent(getActivity(), "channel", "key", mChannelInfos[0].key, "name", mChannelInfos[0].name);
        }

        mEventReceiver = EventBus.source().subscribe(new Consumer<Object>() {
            @Override
            public void accept(@NonNull Object object) throws Exception {
                if (object instanceof ChannelDetails) {
                    ChannelDetails details = (ChannelDetails)object;
                    // The search starts at 1, so the first channel is never the target; the first
                    // matching key wins, and an unknown key leaves the page unchanged.
                    for (int i=1; i<mChannelInfos.length; ++i) {
                        if (details.key.equals(mChannelInfos[i].key)) {
                            viewPager.setCurrentItem(i);
                            return;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Disposed before the views go away, so a late event cannot move a pager that no longer
        // exists.
        mEventReceiver.dispose();
        super.onDestroyView();
    }

    /**
     * 显示或隐藏渠道列表
     */
    public void toggleChannelView() {
        // The button's selected state is flipped on every call, so it follows the grid's open or
        // closed state.
        mChannelButton.setSelected(!mChannelButton.isSelected());

        Animation animation;
        final int visibility;
        if (mChannelView.getVisibility() == View.VISIBLE) {
            visibility = View.INVISIBLE;
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
            mTabLayout.setVisibility(View.VISIBLE);
        } else {
            visibility = View.VISIBLE;
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
            // When opening, the grid becomes visible at once so the slide-in is seen, and it
            // highlights the current page.
            mChannelView.setVisibility(visibility);
            mAdapter.setCurrentItem(mChannelIndex);
            mTabLayout.setVisibility(View.GONE);
        }

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When closing, INVISIBLE is applied only once the slide-out ends; setting it
                // earlier would hide the grid before the animation plays.
                mChannelView.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mChannelView.startAnimation(animation);
    }

    /**
     * 返回事件
     */
    public boolean onBackPressed() {
        // Returns false when it closed the grid, which tells the activity the back press is used
        // up; true means the press was not handled here.
        if (mChannelView.getVisibility() == View.VISIBLE) {
            toggleChannelView();
            return false;
        }
        return true;
    }

    /** 渠道适配器 */
    static class ChannelAdapter extends BaseAdapter<ChannelHolder, ChannelInfo> implements ItemViewListener {

        public ChannelAdapter(ItemViewListener listener) {
            super(listener);
        }

        /** 创建Holder */
        @Override
        public ChannelHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ChannelHolder(createView(viewGroup, R.layout.channel_button), this);
        }

        @Override
        public void onBindViewHolder(ChannelHolder holder, int position, List<Object> payloads) {
            super.onBindViewHolder(holder, position, payloads);
            // current alone decides the checked state on every bind.
            holder.setChecked(current == position);
        }

        /**
         * Position of the highlighted channel; starts at 0.
         */
        public int current;

        /** 设置当前 */
        public void setCurrentItem(int index) {
            int old = current;
            current = index;

            // Both rows are rebound so the old one unchecks and the new one checks; e.g. moving
            // from 2 to 0 rebinds rows 2 and 0.
            notifyItemChanged(old);
            notifyItemChanged(index);
        }

        @Override
        public void onItemClicked(View view, int position, int itemId, Object data) {
            int old = current;
            // The rebind runs on a later layout pass, when current already holds the new position,
            // so the old row binds unchecked; the clicked row is checked at once by
            // ChannelHolder.onClick.
            notifyItemChanged(old);
            current = position;
            // 回调事件
            mListener.onItemClicked(view, position, itemId, data);
        }
    }

    static class ChannelHolder extends ItemViewHolder<ChannelInfo> {
        public ChannelHolder(View itemView, ItemViewListener listener) {
            super(itemView, listener);
            // The holder is its own click listener, so clicks reach onClick below.
            itemView.setOnClickListener(this);
        }

        @Override
        public void updateViewInfo() {
            super.updateViewInfo();
            ((TextView)itemView).setText(data.name);
        }

        /**
         * The item view must be a CheckedTextView; the layout used in onCreateViewHolder provides
         * it.
         */
        public void setChecked(boolean checked) {
            ((CheckedTextView)itemView).setChecked(checked);
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
            // Checks the clicked row right away, without waiting for a rebind, after the base
            // click handling has run.
            setChecked(true);
        }
    }
}
