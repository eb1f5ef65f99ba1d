/*
 * Switches between two tabs, each backed by a fragment, by hiding one and showing or adding the
 * other in a single transaction. The selected index is saved and restored across recreation, and
 * restored fragments are found again by tag so no duplicates are added. Back presses first go to
 * the main fragment, which may consume them; after that the user must press back twice within two
 * seconds to leave.
 */
package com.calnotix.livewp.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.calnotix.callkit.utils.ToastUtils;
import com.calnotix.livewp.R;
import com.calnotix.livewp.base.BaseActivity;
import com.calnotix.livewp.feed.LocalFragment;

/**
 * 主页面：1.显示本地列表或带渠道的结果列表
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 单击计时
     */
    private long mExitTime;

    /**
     * 当前页面按钮
     */
    private final CheckedTextView[] mTabs = new CheckedTextView[2];

    /**
     * 当前窗体
     */
    private Fragment[] mFragments = new Fragment[2];

    /**
     * 上次显示的窗体
     */
    private int mLastIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // 记录上次的位置
        if (savedInstanceState != null) {
            // Restored before showFragment runs below, so the tab that was open comes back after
            // recreation.
            mLastIndex = savedInstanceState.getInt("lastIndex");
        }

        // 查找按钮
        mTabs[0] = findViewById(R.id.main);
        mTabs[1] = findViewById(R.id.local);
        // 绑定事件
        mTabs[0].setOnClickListener(this);
        mTabs[1].setOnClickListener(this);

        // 查找当前活动窗体
        if (savedInstanceState != null) {
            // After recreation the FragmentManager has already re-added the old fragments; looking
            // them up by the same tags used in showFragment keeps the code from adding a second
            // copy.
            FragmentManager manager = getSupportFragmentManager();
            mFragments[0] = manager.findFragmentByTag("fragment:main");
            mFragments[1] = manager.findFragmentByTag("fragment:local");
        }

        // 创建主页面
        if (mFragments[0] == null) {
            mFragments[0] = new MainFragment();
        }

        // 创建本地页面
        if (mFragments[1] == null) {
            mFragments[1] = new LocalFragment();
        }

        // Picks which fragment is visible; the other is only hidden if it was added earlier.
        showFragment(mLastIndex);

        findViewById(R.id.user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        // 检测版本
        MainLoader.checkVersion(this, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存上次位置
        outState.putInt("lastIndex", mLastIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main: {
                // Re-clicking the current tab does nothing, so no redundant transaction is
                // committed.
                if (mLastIndex != 0) {
                    showFragment(0);
                }
                break;
            }
            case R.id.local: {
                if (mLastIndex != 1) {
                    showFragment(1);
                }
                break;
            }
        }
    }

    /**
     * 显示窗体
     *
     * @param which
     */
    public void showFragment(int which) {
        mLastIndex = which;

        // Relies on there being exactly two tabs: which must be 0 or 1, and 1 - which is the other
        // one.
        mTabs[1 - which].setChecked(false);
        mTabs[which].setChecked(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // 隐藏上次窗体
        if (mFragments[1 - which].isAdded()) {
            // Hiding rather than removing keeps the other fragment's views and state for a fast
            // switch back.
            transaction.hide(mFragments[1 - which]);
        }

        // 显示当前窗体
        if (mFragments[which].isAdded()) {
            transaction.show(mFragments[which]);
        } else {
            // Added only the first time a tab is shown, under the tag that onCreate searches for
            // after a restore.
            transaction.add(R.id.fragments, mFragments[which],
                    which == 0 ? "fragment:main" : "fragment:local");
        }

        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (mLastIndex == 0 && mFragments[0] != null) {
            // When MainFragment returns false it has just closed its channel list, so this back
            // press is used up.
            if (!((MainFragment)mFragments[0]).onBackPressed()) {
                return;
            }
        }

        // mExitTime starts at 0, so the first press always shows the toast; e.g. a first press at
        // time t and a second before t+2000 closes the activity, while a later second press only
        // shows the toast again.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            ToastUtils.showToast(this, "再按一次退出", Toast.LENGTH_SHORT);
            mExitTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }
}
