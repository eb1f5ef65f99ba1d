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

public class LoginActivity extends BaseActivity implements FragmentListener {
    private int mEventId = 0;
    private int mAction;
    private TextView mTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_title_bar);
        mTitle = (TextView) findViewById(R.id.page_title);
        mAction = getIntent().getIntExtra("login", 1);
        switch (mAction) {
            case 2:
            case 4:
            case 5:
                onViewEvent(mAction, null);
                break;
            default:
                mAction = 1;
                onViewEvent(1, null);
                break;
        }
        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackEvent()) {
                    finish();
                }
            }
        });
    }

    public void updateFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment, "fragment:auth");
        transaction.commit();
    }

    @Override
    public void onViewEvent(int eventId, Object viewEvent) {
        mEventId = eventId;
        switch (eventId) {
            case 0:
                finish();
                break;
            case 1:
                updateFragment(new LoginFragment());
                mTitle.setText(R.string.login);
                break;
            case 3:
                updateFragment(RegisterFragment.create(false));
                mTitle.setText(R.string.register);
                break;
            case 2:
            case 5:
                updateFragment(RegisterFragment.create(true));
                mTitle.setText(R.string.reset_password);
                break;
            case 6:
                updateFragment(new NicknameFragment());
                break;
            case 4:
                updateFragment(ProfileFragment.create(mAction == 4));
                mTitle.setText(mAction == 4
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
        boolean b = false;
        switch (mEventId) {
            case 3:
            case 2:
                onViewEvent(1, null);
                break;
            case 6:
                onViewEvent(4, null);
                break;
            case 4:
                onViewEvent(mAction != 4 ? 1 : 0, null);
                b = mAction == 4;
                break;
            default:
                b = true;
                break;
        }
        return b;
    }
}
