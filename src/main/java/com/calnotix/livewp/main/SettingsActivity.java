/*
 * A settings screen that routes taps to the login pages, the version check and logout, and mirrors
 * two audio switches. The switches start from AppConfig and send their changes to ServiceExtra.
 * The account rows are refreshed on every resume, since the login pages can change UserInfo.MINE.
 * A logout redraws them at once, because no resume follows it.
 */
package com.calnotix.livewp.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.facebook.drawee.view.DraweeView;
import com.calnotix.callkit.api.CallKitContext;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.utils.ImageLoader;
import com.calnotix.livewp.R;
import com.calnotix.livewp.auth.LoginActivity;
import com.calnotix.livewp.base.BaseActivity;
import com.calnotix.livewp.bean.IntentExtra;
import com.calnotix.livewp.config.AppConfig;
import com.calnotix.livewp.service.ServiceExtra;

/**
 * Settings: the account, the wallpaper's audio, the version check
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((TextView) findViewById(R.id.page_title)).setText(R.string.settings_title);
        // Every id listed must exist in the layout, since each one gets this activity as its
        // listener and onClick dispatches by id.
        int[] ids = {R.id.page_back, R.id.settings_account, R.id.settings_profile,
                R.id.settings_password, R.id.settings_version, R.id.settings_logout};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        CompoundButton mute = findViewById(R.id.settings_mute);
        // setChecked runs before the listener is attached, so restoring the saved state does not
        // send a command to the service.
        mute.setChecked(AppConfig.getAudioMuted(this));
        mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only ServiceExtra is called here; this activity writes nothing to AppConfig
                // itself.
                ServiceExtra.muteAudio(SettingsActivity.this, isChecked);
            }
        });
        CompoundButton lock = findViewById(R.id.settings_lock);
        lock.setChecked(AppConfig.getAudioLocked(this));
        lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ServiceExtra.lockAudio(SettingsActivity.this, isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account may have changed on the login pages
        updateAccount();
    }

    private void updateAccount() {
        // Guests see only the name row, which shows the login label; logged-in users also see the
        // avatar, profile, password and logout rows.
        boolean guest = UserInfo.MINE.isGuest();
        int visibility = guest ? View.GONE : View.VISIBLE;
        findViewById(R.id.settings_avatar).setVisibility(visibility);
        findViewById(R.id.settings_profile).setVisibility(visibility);
        findViewById(R.id.settings_password).setVisibility(visibility);
        findViewById(R.id.settings_logout).setVisibility(visibility);
        ((TextView) findViewById(R.id.settings_name)).setText(guest ? getString(R.string.login) : UserInfo.MINE.nickname);
        // The avatar loads only for a logged-in user; for a guest the view is hidden and keeps
        // whatever image it had.
        if (!guest) {
            ImageLoader.loadFromUrl((DraweeView) findViewById(R.id.settings_avatar), UserInfo.MINE.avatar);
        }
    }

    private void openLogin(int action) {
        startActivity(new Intent(this, LoginActivity.class).putExtra(IntentExtra.KEY_LOGIN, action));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_back:
                finish();
                break;
            case R.id.settings_account:
                // The same row opens login for a guest and the profile page for a logged-in user.
                openLogin(UserInfo.MINE.isGuest() ? IntentExtra.AUTH_LOGIN : IntentExtra.AUTH_PROFILE);
                break;
            case R.id.settings_profile:
                openLogin(IntentExtra.AUTH_PROFILE);
                break;
            case R.id.settings_password:
                openLogin(IntentExtra.AUTH_RESETPWD);
                break;
            case R.id.settings_version:
                // Passing true lifts the daily limit and shows a toast when the app is already up
                // to date.
                MainLoader.checkVersion(this, true);
                break;
            case R.id.settings_logout:
                // A tap brings no onResume, so the rows are redrawn here to show the account state
                // after unbinding.
                CallKitContext.unbind();
                updateAccount();
                break;
        }
    }
}
