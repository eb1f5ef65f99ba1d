/*
 * Adds two app-wide behaviours to the callkit base activity: swipe-back on every page except
 * MainActivity, and passing permission results for request code 0 back to MyApplication so it can
 * re-check them on this activity.
 */
package com.calnotix.livewp.base;

import android.support.annotation.NonNull;

import com.calnotix.livewp.app.MyApplication;
import com.calnotix.livewp.main.MainActivity;

/**
 * Base of the app's activities
 */
public class BaseActivity extends com.calnotix.callkit.base.BaseActivity {

    @Override
    protected boolean isSwipeEnabled() {
        // The main page has nothing to swipe back to
        return !(this instanceof MainActivity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 is MyApplication's request: it runs MainLoader.init once all are granted, else
        // shows its note again
        if (requestCode == 0) {
            ((MyApplication) getApplication()).onActivityCreated(this, null);
        }
    }
}
