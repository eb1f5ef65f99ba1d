package com.calnotix.callkit.unity;

import static org.junit.Assert.*;

import android.app.Application;
import com.calnotix.callkit.http.HttpContext;
import com.calnotix.callkit.prefs.CallKitPrefs;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    /** The server's domain answer (policy 0) picks domain 0, stores it and marks the choice approved. */
    @Test
    public void refreshDomain() throws Exception {
        Application app = StandIn.start();
        // Every value is first set opposite to what the refresh should produce, so each assertion
        // below can only pass because of the refresh.
        HttpContext.switchDomain(1);
        CallKitPrefs.setDomainIndex(app, 1);
        CallKitPrefs.setApprovedVersion(app, 0);
        GlobalState.domainPending = true;
        GlobalState.domainForced = false;

        ActivityTracker.getInstance().refreshDomain(app);
        // The reply comes back asynchronously, so Robolectric time is advanced before reading the
        // results.
        Screens.settle(2000);
        assertFalse(GlobalState.domainPending);
        assertTrue(GlobalState.domainForced);
        assertEquals(0, HttpContext.getDomainIndex());
        assertEquals(0, CallKitPrefs.getDomainIndex(app));
        assertEquals(2, CallKitPrefs.getApprovedVersion(app));
    }
}
