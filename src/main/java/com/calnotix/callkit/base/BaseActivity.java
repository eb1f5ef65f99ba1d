/*
 * Base screen that applies the currently chosen theme, adds slide animations when starting and
 * finishing screens, and reports page visibility to the analytics tracker from onResume and
 * onPause. Subclasses tune this behaviour through the protected flags.
 */
package com.calnotix.callkit.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.analytics.EventTracker;
import com.calnotix.callkit.swipeback.SwipeBackActivity;
import com.calnotix.callkit.theme.ThemeResources;

public class BaseActivity extends SwipeBackActivity {

	/**
	 * When false, finish() closes without the slide-out animation; starting other screens still
	 * animates.
	 */
	protected boolean animateTransition = true;
	/**
	 * False, the default, means page start and end are reported automatically under the simple
	 * class name; a subclass that sets it true skips those calls but still gets onResume and
	 * onPause tracking.
	 */
	protected boolean trackPage = false;

	/**
	 * True between onResume and onPause, so subclasses can tell whether the screen is in the
	 * foreground.
	 */
	protected boolean resumed;

	/**
	 * Does nothing when the current layout has no toolbar title view.
	 */
	protected void setToolbarTitle(String title) {
		TextView toolbarTitle = findViewById(R.id.toolbar_tv_title);
		if (toolbarTitle != null) {
			toolbarTitle.setText(title);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void finish() {
		super.finish();
		if (animateTransition) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Uses whichever style ThemeResources.applyTheme last picked, or the day style until it
		// has run. Set before super.onCreate so the window takes it too.
		setTheme(ThemeResources.themeStyle);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (!trackPage) {
			EventTracker.onPageStart(getClass().getSimpleName());
		}
		EventTracker.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		if (!trackPage) {
			EventTracker.onPageEnd(getClass().getSimpleName());
		}
		EventTracker.onPause(this);
	}
}
