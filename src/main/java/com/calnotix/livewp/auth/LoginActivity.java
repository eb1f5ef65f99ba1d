/*
 * Single-container activity that hosts the login, register, password reset, nickname and profile
 * fragments and switches between them on fragment view events. The intent's login extra picks the
 * starting screen, and anything unrecognized becomes login. Each event replaces the current
 * fragment and sets the title. Both the title bar back button and the system back button go
 * through onBackEvent. That method steps back to an earlier screen and returns false, or returns
 * true to let the activity close.
 */
package com.calnotix.livewp.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.calnotix.callkit.base.FragmentListener;
import com.calnotix.livewp.R;
import com.calnotix.livewp.base.BaseActivity;
import com.calnotix.livewp.bean.IntentExtra;

public class LoginActivity extends BaseActivity implements FragmentListener {
    /**
     * Last event id passed to onViewEvent, which onBackEvent uses to decide where back leads.
     */
    private int mEventId = 0;
    /**
     * Launch mode from the intent. Forget, profile and reset-password are kept, and any other
     * value is normalized to AUTH_LOGIN. Later branches compare against it to tell profile-edit
     * launches from the login flow.
     */
    private int mAction;
    private TextView mTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_title_bar);
        mTitle = findViewById(R.id.page_title);
        mAction = getIntent().getIntExtra(IntentExtra.KEY_LOGIN, IntentExtra.AUTH_LOGIN);
        switch (mAction) {
            case IntentExtra.AUTH_FORGET:
            case IntentExtra.AUTH_PROFILE:
            case IntentExtra.AUTH_RESETPWD:
                onViewEvent(mAction, null);
                break;
            default:
                mAction = IntentExtra.AUTH_LOGIN;
                onViewEvent(IntentExtra.AUTH_LOGIN, null);
                break;
        }
        // The title bar back arrow uses the same rules as the system back key. It finishes the
        // activity only when onBackEvent returns true.
        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackEvent()) {
                    finish();
                }
            }
        });
    }

    /**
     * Replaces whatever fragment is in the content container under one fixed tag, so only one auth
     * fragment exists at a time.
     */
    public void updateFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment, "fragment:auth");
        transaction.commit();
    }

    @Override
    public void onViewEvent(int eventId, Object viewEvent) {
        // Recorded before the switch, so even AUTH_FINISH and unknown ids become the current
        // event.
        mEventId = eventId;
        switch (eventId) {
            case IntentExtra.AUTH_FINISH:
                finish();
                break;
            case IntentExtra.AUTH_LOGIN:
                updateFragment(new LoginFragment());
                mTitle.setText(R.string.login);
                break;
            case IntentExtra.AUTH_REGISTER:
                updateFragment(RegisterFragment.create(false));
                mTitle.setText(R.string.register);
                break;
            case IntentExtra.AUTH_FORGET:
            case IntentExtra.AUTH_RESETPWD:
                updateFragment(RegisterFragment.create(true));
                mTitle.setText(R.string.reset_password);
                break;
            // The title is left unchanged and keeps the previous screen's text.
            case IntentExtra.AUTH_NICKNAME:
                updateFragment(new NicknameFragment());
                break;
            case IntentExtra.AUTH_PROFILE:
                // True only when the activity was launched for profile editing. From the login
                // flow (mAction is AUTH_LOGIN), the fragment gets false and the title reads
                // profile_add.
                updateFragment(ProfileFragment.create(mAction == IntentExtra.AUTH_PROFILE));
                mTitle.setText(mAction == IntentExtra.AUTH_PROFILE
                        ? R.string.profile_edit
                        : R.string.profile_add);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (onBackEvent()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when the activity itself should handle the back event.
     */
    public boolean onBackEvent() {
        // For example, back on the register screen shows login again and returns false, so the
        // activity stays open. AUTH_LOGIN, AUTH_RESETPWD and any other event fall to the default
        // and return true.
        boolean b = false;
        switch (mEventId) {
            case IntentExtra.AUTH_REGISTER:
            case IntentExtra.AUTH_FORGET:
                onViewEvent(IntentExtra.AUTH_LOGIN, null);
                break;
            case IntentExtra.AUTH_NICKNAME:
                onViewEvent(IntentExtra.AUTH_PROFILE, null);
                break;
            case IntentExtra.AUTH_PROFILE:
                // When launched for profile editing, back sends AUTH_FINISH, which already calls
                // finish, and returns true. When the profile screen came from login, back returns
                // to login and returns false.
                onViewEvent(mAction != IntentExtra.AUTH_PROFILE ? IntentExtra.AUTH_LOGIN : IntentExtra.AUTH_FINISH, null);
                b = mAction == IntentExtra.AUTH_PROFILE;
                break;
            default:
                b = true;
                break;
        }
        return b;
    }
}
