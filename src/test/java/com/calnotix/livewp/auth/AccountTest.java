package com.calnotix.livewp.auth;

import static com.calnotix.livewp.feed.LabelPageTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.InetAddresses;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.utils.CipherUtils;
import com.calnotix.livewp.R;
import com.calnotix.livewp.feed.LocalTabTest;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.livewp.utils.MiscUtils;
import com.calnotix.stubserver.Store;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountTest.NumericAddresses.class)
public class AccountTest {
    /** Robolectric counts every name that resolves as numeric; the OSS client then sends no Host header. */
    @Implements(InetAddresses.class)
    public static class NumericAddresses {
        @Implementation
        protected static boolean isNumericAddress(String address) {
            return address.matches("[0-9.]+|.*:.*");
        }
    }

    /**
     * Built fresh in open() for every test and closed in close(), so no test sees another's
     * activity.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity a;
    private Store store;

    @Before
    public void open() throws Exception {
        StandIn.start();
        // Registers the media provider under authority "media" so gallery and camera flows find a
        // content provider.
        Robolectric.setupContentProvider(LocalTabTest.Media.class, "media");
        store = StandIn.server().store();
        controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("login", 1)).setup();
        a = controller.get();
    }

    @After
    public void close() {
        // Reset first, so scheduler handlers set inside a test never leak into the next one, even
        // when the test failed.
        RxJavaPlugins.reset();
        controller.close();
    }

    /** The input rule: empty or bad fields are refused; u1000 logs in with the MD5 of its password. */
    @Test
    public void logIn() throws Exception {
        // Pins the input rule: 6 and 12 characters pass, 5 and 13 fail, and a space or an
        // underscore fails.
        assertTrue(MiscUtils.checkInput("abc123") && MiscUtils.checkInput("123456789012"));
        assertFalse(MiscUtils.checkInput("12345") || MiscUtils.checkInput("1234567890123")
                || MiscUtils.checkInput("abc 123") || MiscUtils.checkInput("abc12_"));
        // With both fields empty, the username hint is the first refusal.
        assertEquals(a.getString(R.string.hint_username), clickFor(R.id.login));
        type(R.id.username, "13800138000");
        type(R.id.password, "12ab");
        // "12ab" is only 4 characters, so the password is refused while the username is accepted.
        assertEquals(a.getString(R.string.hint_password), clickFor(R.id.login));
        type(R.id.password, "123456");
        a.findViewById(R.id.login).performClick();
        // The server replies on its own thread, so the test waits for the page to finish.
        until(a::isFinishing);
        assertEquals("u1000", UserInfo.MINE.user_id);
        assertFalse(UserInfo.MINE.isGuest());
    }

    /** Register with an SMS code and its countdown, then gender, nickname, avatar upload, commit. */
    @Test
    public void registerAndFillProfile() throws Exception {
        String mobile = "13912340008";
        a.findViewById(R.id.register).performClick();
        Screens.settle(100);
        type(R.id.username, mobile);
        type(R.id.password, "abc123");
        assertEquals(a.getString(R.string.hint_code), clickFor(R.id.commit));
        // The computation scheduler is swapped before the code button is clicked, so the countdown
        // timer is created on this clock and moves only when advanced.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        TextView auth = a.findViewById(R.id.auth);
        auth.performClick();
        until(() -> "60".contentEquals(auth.getText()));
        assertFalse(auth.isEnabled());
        // 2 s after "60" the label reads "58". The next 58 s bring the total to 60, which ends the
        // countdown and re-enables the button with its normal text.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        Screens.settle(100);
        assertEquals("58", auth.getText().toString());
        clock.advanceTimeBy(58, TimeUnit.SECONDS);
        Screens.settle(100);
        assertTrue(auth.isEnabled());
        assertEquals(a.getString(R.string.get_code), auth.getText().toString());
        // The code the server generated is read straight from its store.
        type(R.id.code, code(mobile));
        a.findViewById(R.id.commit).performClick();
        until(() -> a.findViewById(R.id.gender) != null);
        String uid = UserInfo.MINE.user_id;
        // The number is masked to its first 3 and last 4 digits: 13912340008 shows as 139****0008.
        assertEquals("139****0008", ((TextView) a.findViewById(R.id.mobile)).getText().toString());

        a.findViewById(R.id.gender).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.option2).performClick();
        assertEquals(2, UserInfo.MINE.gender);
        assertEquals(a.getString(R.string.nickname_empty), clickFor(R.id.commit));
        a.findViewById(R.id.nickname).performClick();
        Screens.settle(100);
        // A single space counts as an empty nickname.
        type(R.id.nickname_edit, " ");
        assertEquals(a.getString(R.string.nickname_empty), clickFor(R.id.nickname_save));
        type(R.id.nickname_edit, "Amy");
        a.findViewById(R.id.nickname_save).performClick();
        Screens.settle(100);
        assertEquals("Amy", ((TextView) a.findViewById(R.id.nickname)).getText().toString());

        // camera: the photo taken goes to the crop
        ShadowActivity shadow = shadowOf(a);
        // Option 2 is the camera. Its result carries no data, so the crop must be started on the
        // EXTRA_OUTPUT photo URI.
        Intent camera = pick(2);
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo, shadow.getNextStartedActivityForResult().intent.getData());
        // gallery: a picked file, cropped, uploaded through the OSS client to the token's endpoint
        File picked = new File(a.getFilesDir(), "picked.png");
        // Puts a real image in the app's files dir so the gallery pick has a file to hand over.
        Files.copy(new File("stubs/server/files/avatar1.png").toPath(), picked.toPath());
        Intent gallery = pick(1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(picked), crop.getData());
        // The test plays the crop activity: it writes the bytes to the crop's "output" path and
        // then returns RESULT_OK.
        byte[] cropped = Files.readAllBytes(picked.toPath());
        Files.write(new File(((Uri) crop.getParcelableExtra("output")).getPath()).toPath(), cropped);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The upload sets the avatar key when it is done. The stored object under that key must
        // equal the cropped bytes.
        until(() -> UserInfo.MINE.avatar != null);
        synchronized (store) {
            assertArrayEquals(cropped, store.objects.get(UserInfo.MINE.avatar));
        }

        a.findViewById(R.id.commit).performClick();
        until(a::isFinishing);
        assertEquals(a.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        synchronized (store) {
            // uid was taken right after registration, so this checks the account just created.
            Store.User u = store.users.get(uid);
            assertEquals("Amy", u.nickname);
            assertEquals(2, u.gender);
            assertEquals(UserInfo.MINE.avatar, u.avatar);
        }
    }

    /** A profile step after a login, a gallery without that picture, back to login, a code request cancelled. */
    @Test
    public void profileStepAndCancelledCode() throws Exception {
        a.onViewEvent(4, null); // as a login does for a user without a profile
        Screens.settle(100);
        // The cursor has the DATA column but no rows, so the picked URI has no file path.
        RoboCursor none = new RoboCursor(); // the gallery has no row for the pick
        none.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        Uri picked = Uri.parse("content://gallery/images/7");
        shadowOf(a.getContentResolver()).setCursor(picked, none);
        shadowOf(a).receiveResult(pick(1), Activity.RESULT_OK, new Intent().setData(picked));
        // The activity must close the empty cursor and start no crop.
        assertTrue(none.isClosed());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Back from the profile step returns to the login form instead of finishing.
        a.onBackPressed();
        Screens.settle(100);
        assertFalse(a.isFinishing());
        a.findViewById(R.id.register).performClick();
        Screens.settle(100);
        type(R.id.username, "13912340009");
        // A fresh, never-advanced TestScheduler means the code request never completes. Cancelling
        // its progress dialog must restore the button.
        RxJavaPlugins.setIoSchedulerHandler(s -> new TestScheduler()); // the request waits
        TextView auth = a.findViewById(R.id.auth);
        auth.performClick();
        ShadowDialog.getLatestDialog().cancel();
        Screens.settle(100);
        assertTrue(auth.isEnabled());
        assertEquals(a.getString(R.string.get_code), auth.getText().toString());
    }

    /** Forgot the password: a code to the phone resets it on the server. */
    @Test
    public void resetPassword() throws Exception {
        a.findViewById(R.id.forget).performClick();
        Screens.settle(100);
        type(R.id.username, "13800138001");
        a.findViewById(R.id.auth).performClick();
        // Waits until the server has stored a code for this number.
        until(() -> code("13800138001") != null);
        type(R.id.code, code("13800138001"));
        type(R.id.password, "654321");
        a.findViewById(R.id.commit).performClick();
        until(a::isFinishing);
        synchronized (store) {
            Store.User u = store.users.get("u1001");
            // Compared in lower case so a difference in hex case alone does not fail.
            assertEquals(CipherUtils.hashWithMD5("654321").toLowerCase(), u.password.toLowerCase());
            u.password = CipherUtils.hashWithMD5("123456"); // as seeded, for other tests
        }
        assertEquals("u1001", UserInfo.MINE.user_id);
    }

    /**
     * Returns null until the server has sent a code to that number.
     */
    private String code(String mobile) {
        synchronized (store) {
            return store.authCodes.get(mobile);
        }
    }

    private void type(int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks and answers the toast it shows. */
    private String clickFor(int id) {
        // Clears earlier toasts so a stale one is never returned. String.valueOf gives "null" when
        // the click showed none.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Opens the avatar's options sheet and picks an option: answers the intent it starts. */
    private Intent pick(int option) {
        a.findViewById(R.id.avatar).performClick();
        // 1 picks option1, the gallery. Any other value picks option2, the camera.
        ShadowDialog.getLatestDialog().findViewById(option == 1 ? R.id.option1 : R.id.option2).performClick();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }
}
