/*
 * Hosts a two-tab pager: tab 0 shows VideoFragment.create(false) and tab 1 shows
 * VideoFragment.create(true). TITLES supplies both the page count and the tab titles. The pages
 * are child fragments of this one.
 */
package com.calnotix.livewp.feed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotix.livewp.R;

/**
 * The local tab: the downloaded videos and the device's videos
 */
public class LocalFragment extends Fragment {

    private static final int[] TITLES = {R.string.local_downloaded, R.string.local_device};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewPager pager = view.findViewById(R.id.local_pager);
        // Child fragments, so their activity results come back to them
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Only position 1 passes true; every other position, including any page added to
                // TITLES later, gets false.
                return VideoFragment.create(position == 1);
            }

            @Override
            public int getCount() {
                // The page count comes from TITLES, so a title added there adds a page as well.
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) view.findViewById(R.id.local_tabs)).setupWithViewPager(pager);
    }
}
