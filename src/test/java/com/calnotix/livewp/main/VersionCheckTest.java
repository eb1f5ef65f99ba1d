/*
 * Robolectric tests of the start-up path: the version offer on the main page and the permission
 * results on the login page. newerVersion uses version() to post which version the StandIn server
 * advertises, starts MainActivity through startMain, and reads the AlertDialog that ShadowDialog
 * caught. The daily limit is tested by moving back the time AppConfig keeps for each version.
 * permissions checks MainLoader.getPermissions and the static MainLoader.sInitialized flag, which
 * outlives a test and so is cleared first. ShadowDialog must be reset before each start so that an
 * older dialog is not taken for a new one.
 */
package com.calnotix.livewp.main;

import static com.calnotix.livewp.feed.LabelPageTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import com.calnotix.livewp.R;
import com.calnotix.livewp.auth.LoginActivity;
import com.calnotix.livewp.config.AppConfig;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    /** A newer version is offered once a day per version, always from settings; a forced one on every start. */
    @Test
    public void newerVersion() throws Exception {
        // Segments compare as numbers, not text: 10 > 9 here, although "1.10" sorts before "1.9"
        // as a string.
        assertTrue(MainLoader.compareVersion("1.10", "1.9") > 0);
        // A missing trailing segment counts as equal to 0, so "1.3" and "1.3.0" are the same
        // version.
        assertEquals(0, MainLoader.compareVersion("1.3", "1.3.0"));
        assertTrue(MainLoader.compareVersion("1.2.9", "1.3") < 0);
        // The first segment decides (2 > 1), whatever the rest of the string holds.
        assertTrue(MainLoader.compareVersion("2.0b", "1.9.9") > 0);

        // Grants the manifest's permissions, clears the database singleton and runs
        // MainLoader.init, so the main page starts as it does after launch.
        Application app = StandIn.start();
        // The string follows "version=" in the query, so it also carries the desc and force
        // parameters.
        version("1.4.0&desc=Faster&force=false");
        try {
            AlertDialog offer = startMain(true);
            // The dialog's title view has no public id, so it is found by the name "alertTitle" in
            // the android package.
            assertEquals(app.getString(R.string.version_new, "1.4.0"),
                    ((TextView) offer.findViewById(app.getResources().getIdentifier("alertTitle", "id", "android"))).getText().toString());
            // The message is the description, a newline, then the download page under the server's
            // base URL.
            assertEquals("Faster\n" + StandIn.server().baseUrl() + "/static/download.html",
                    ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
            // An offer that is not forced keeps its negative button, so the user can put it off.
            assertTrue(offer.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
            // the same day: not again, unless asked from settings
            assertNull(startMain(false));
            try (ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup()) {
                // Reset here so the check below sees only the dialog opened by the click.
                ShadowDialog.reset();
                c.get().findViewById(R.id.settings_version).performClick();
                until(() -> ShadowDialog.getLatestDialog() != null);
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
            }
            // a day later: again
            AppConfig.setVersionCheckTime(app, "1.4.0", System.currentTimeMillis() - MainLoader.VERSION_CHECK_INTERVAL);
            assertTrue(startMain(true) != null);

            // a forced one cannot be put off: update leaves the app
            version("1.5.0&desc=Must&force=true");
            ShadowDialog.reset();
            // Built here rather than through startMain, because the test needs the controller to
            // read the started intent and the finishing state.
            try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
                until(() -> ShadowDialog.getLatestDialog() != null);
                AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
                // Not cancelable: back and an outside touch cannot dismiss it.
                assertFalse(shadowOf(forced).isCancelable());
                assertFalse(forced.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
                forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Lets the work started by the click run before the started intent is read.
                Screens.settle(100);
                Intent view = shadowOf(c.get()).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertTrue(view.getDataString().endsWith("/static/download.html"));
                assertTrue(c.get().isFinishing());
            }
            // and it is offered again on the next start the same day
            AlertDialog again = startMain(true);
            // The stored check time does not hold back a forced offer; it appears on every start.
            assertTrue(again != null && !shadowOf(again).isCancelable());
        } finally {
            // Runs even when an assertion fails, so both posted versions are sent again with
            // remove=true before another test uses the server.
            version("1.4.0&remove=true");
            version("1.5.0&remove=true");
        }
    }

    /** The permission path: only missing dangerous permissions are asked; init runs once all are granted. */
    @Test
    public void permissions() throws Exception {
        // Only the server and its property are set up; StandIn.start is not called, so no
        // permissions are granted beyond the two below and init has not run.
        StandIn.server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        String[] missing = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Only the four permissions not granted come back, in this order; the two granted above
        // are left out.
        assertArrayEquals(missing, MainLoader.getPermissions(app));
        MainLoader.sInitialized = false;
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup()) {
            Activity a = c.get();
            // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED: one refusal keeps init from
            // running.
            a.onRequestPermissionsResult(0, missing, new int[]{0, -1, 0, 0});
            assertFalse(MainLoader.sInitialized);
            shadowOf(app).grantPermissions(missing);
            // Every result is granted (new int[4] is all zeros) and every permission is now held,
            // yet request code 1 still does not start init.
            a.onRequestPermissionsResult(1, missing, new int[4]);
            assertFalse(MainLoader.sInitialized);
            // Request code 0 with every result granted is the case that runs init.
            a.onRequestPermissionsResult(0, missing, new int[4]);
            assertTrue(MainLoader.sInitialized);
        }
    }

    /** Starts the main page; answers the version dialog it shows, or null. */
    private static AlertDialog startMain(boolean expected) throws Exception {
        // Cleared so that only a dialog from this start is returned. The activity is closed when
        // the try block ends, but the returned dialog can still be read.
        ShadowDialog.reset();
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            if (expected) {
                until(() -> ShadowDialog.getLatestDialog() != null);
            } else {
                Screens.settle(2000);
            }
            return (AlertDialog) ShadowDialog.getLatestDialog();
        }
    }

    /**
     * Posts an empty body with no content type to the server's /stub/version endpoint; the
     * response is closed at once so its connection is freed.
     */
    private static void version(String query) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(StandIn.server().baseUrl() + "/stub/version?version=" + query)
                .post(RequestBody.create(null, new byte[0])).build()).execute().close();
    }
}
