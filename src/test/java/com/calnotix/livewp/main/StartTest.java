/*
 * Follows MainActivity from a fresh process. First the permission note is refused, which finishes
 * the screen without init. Then it is agreed to, which requests the missing permissions and
 * initializes once they are granted, while the fine list and channel feed load behind the note. A
 * later start must show the version offer instead of the note, build the channel tabs and grid,
 * and switch between the main and local fragments. MainLoader.sInitialized and the dialogs
 * ShadowDialog records carry over between starts, so the test resets them where a step needs a
 * clean view.
 */
package com.calnotix.livewp.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import com.calnotix.livewp.R;
import com.calnotix.livewp.config.AppConfig;
import com.calnotix.livewp.feed.LocalFragment;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** NATIVE graphics gives this test a sandbox of its own: its first start is a fresh process's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Finds the permission note among every dialog shown so far by its message. It skips ones no
     * longer showing, so an earlier dismissed note is never returned, and fails the test when none
     * matches.
     */
    private static AlertDialog note(Application app) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && app.getString(R.string.permission_note).equals(
                    String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        throw new AssertionError("no permission note");
    }

    /** The permission note (refuse closes, agree asks), init once granted, the main screen. */
    @Test
    public void start() throws Exception {
        StandIn.server();
        Application app = RuntimeEnvironment.getApplication();
        // A static flag, reset so the test sees init happen here rather than earlier in the
        // process.
        MainLoader.sInitialized = false;
        // an older app than the server's newest 1.3.0, so the start-up check offers it
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2.0";

        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The negative button refuses: the screen finishes and init does not run.
        note(app).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.settle(100);
        assertTrue(refused.isFinishing());
        assertFalse(MainLoader.sInitialized);

        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // behind the note, before init: the fine list and the channel feed load
        Screens.settle(2000);
        RecyclerView fine = first.findViewById(R.id.fine_list), feed = first.findViewById(R.id.item_list);
        assertEquals(4, fine.getAdapter().getItemCount());
        assertTrue(feed.getAdapter().getItemCount() > 2);
        note(app).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(100);
        // Agreeing asks for exactly the permissions MainLoader still reports missing, and init
        // waits for the answer.
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        String[] missing = MainLoader.getPermissions(app);
        assertTrue(missing.length > 0);
        assertEquals(Arrays.asList(missing), Arrays.asList(request.requestedPermissions));
        assertFalse(MainLoader.sInitialized);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A zero-filled results array reports every permission as granted, since
        // PERMISSION_GRANTED is 0.
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertTrue(MainLoader.sInitialized);
        assertEquals(0, MainLoader.getPermissions(app).length);
        Screens.settle(2000);

        // the next start, a day on: no note but the version check's offer, the fetched channel list as tabs
        AppConfig.setVersionCheckTime(app, "1.3.0", 0);
        // Clearing the recorded dialogs makes getLatestDialog return the new start's offer and not
        // an old note.
        ShadowDialog.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle(2000);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(app.getString(R.string.version_new, "1.3.0"), shadowOf(offer).getTitle().toString());
        offer.dismiss();
        TabLayout tabs = main.findViewById(R.id.pager_tab);
        ViewPager pager = main.findViewById(R.id.remote_list);
        assertEquals(6, tabs.getTabCount());
        assertEquals("风景", tabs.getTabAt(2).getText().toString());
        assertEquals(1, pager.getCurrentItem()); // the first channel "smlt" is skipped

        // the channel grid: open, pick "anime", closed again
        View grid = main.findViewById(R.id.channel_view);
        main.findViewById(R.id.channel_button).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, tabs.getVisibility());
        RecyclerView channels = main.findViewById(R.id.channel_list);
        assertEquals(6, channels.getAdapter().getItemCount());
        // Position 3 of the grid selects pager page 3 and closes the grid, which becomes
        // INVISIBLE, not GONE.
        channels.findViewHolderForAdapterPosition(3).itemView.performClick();
        Screens.settle(1000);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.INVISIBLE, grid.getVisibility());

        // the main/local tabs
        CheckedTextView mainTab = main.findViewById(R.id.main), localTab = main.findViewById(R.id.local);
        // The two tabs swap fragments by tag, hiding one and showing the other, and the checked
        // state follows the shown one.
        localTab.performClick();
        Screens.settle(100);
        Fragment local = main.getSupportFragmentManager().findFragmentByTag("fragment:local");
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("fragment:main");
        assertTrue(local instanceof LocalFragment && local.isVisible());
        assertTrue(home.isHidden() && localTab.isChecked() && !mainTab.isChecked());
        mainTab.performClick();
        Screens.settle(100);
        assertTrue(home.isVisible() && local.isHidden() && mainTab.isChecked());
    }
}
