/*
 * Drives SettingsActivity opened from MainActivity's user button, first as a device guest and then
 * as a logged-in user. It checks which rows show and the LoginActivity action each row asks for.
 * It also checks the mute and lock switches with the service intents and stored settings they
 * produce, the version toast, and logging out. The audio settings and UserInfo.MINE are set first
 * because they are stored and static state that an earlier test may have changed.
 */
package com.calnotix.livewp.main;

import static com.calnotix.livewp.feed.LabelPageTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.livewp.R;
import com.calnotix.livewp.auth.LoginActivity;
import com.calnotix.livewp.config.AppConfig;
import com.calnotix.livewp.service.ServiceExtra;
import com.calnotix.livewp.testing.StandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Settings from the user button, as a guest and logged in; audio switches; version; log out. */
    @Test
    public void settings() throws Exception {
        Application app = StandIn.start();
        AppConfig.setAudioMuted(app, false);
        AppConfig.setAudioLocked(app, true);
        UserInfo.MINE = new UserInfo("d1", "d1"); // a device guest, whatever an earlier test left
        Intent open;
        // Only the intent MainActivity starts is kept; the settings screen is built from it after
        // main is closed.
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            c.get().findViewById(R.id.user).performClick();
            open = shadowOf(c.get()).getNextStartedActivity();
        }
        try (ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, open).setup()) {
            SettingsActivity s = c.get();
            assertFalse(s.findViewById(R.id.settings_profile).isShown());
            assertEquals(s.getString(R.string.login), ((TextView) s.findViewById(R.id.settings_name)).getText());
            // A guest's account row asks LoginActivity for action 1.
            assertEquals(1, login(s, R.id.settings_account));

            CompoundButton mute = s.findViewById(R.id.settings_mute), lock = s.findViewById(R.id.settings_lock);
            assertFalse(mute.isChecked());
            assertTrue(lock.isChecked());
            // Each switch flips its stored setting and sends a service intent carrying its action
            // and the new value: mute goes on, lock goes off.
            mute.performClick();
            Intent sent = shadowOf(s).getNextStartedService();
            assertEquals(ServiceExtra.ACTION_MUTE_AUDIO, sent.getIntExtra(ServiceExtra.KEY_ACTION, 0));
            assertTrue(sent.getBooleanExtra(ServiceExtra.KEY_MUTE_AUDIO, false));
            lock.performClick();
            sent = shadowOf(s).getNextStartedService();
            assertEquals(ServiceExtra.ACTION_LOCK_AUDIO, sent.getIntExtra(ServiceExtra.KEY_ACTION, 0));
            assertFalse(sent.getBooleanExtra(ServiceExtra.KEY_LOCK_AUDIO, true));
            assertTrue(AppConfig.getAudioMuted(s));
            assertFalse(AppConfig.getAudioLocked(s));

            // none newer than the app's own version: a toast says so
            s.findViewById(R.id.settings_version).performClick();
            until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(s.getString(R.string.version_latest), ShadowToast.getTextOfLatestToast());

            // a seeded user's credential: logged in
            UserInfo.MINE = new UserInfo("u1000", "cred-u1000");
            UserInfo.MINE.nickname = "Tom";
            c.pause().resume();
            assertTrue(s.findViewById(R.id.settings_logout).isShown());
            assertEquals("Tom", ((TextView) s.findViewById(R.id.settings_name)).getText().toString());
            assertEquals(4, login(s, R.id.settings_account));
            assertEquals(4, login(s, R.id.settings_profile));
            assertEquals(5, login(s, R.id.settings_password));

            // Logging out leaves a guest in UserInfo.MINE and hides the profile row again.
            s.findViewById(R.id.settings_logout).performClick();
            assertTrue(UserInfo.MINE.isGuest());
            assertFalse(s.findViewById(R.id.settings_profile).isShown());
        }
    }

    /** Clicks a row, answers the "login" action of the LoginActivity it opens. */
    static int login(SettingsActivity s, int row) {
        // getNextStartedActivity consumes the intent, so each call sees only this row's click. If
        // no activity was started it returns null and getComponent throws; a missing "login" extra
        // reads as 0.
        s.findViewById(row).performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra("login", 0);
    }
}
