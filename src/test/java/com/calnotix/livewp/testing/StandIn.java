/*
 * Shared set-up for the Robolectric tests. server() starts one StubServer on a free port (port 0)
 * the first time it is called and sets the calnotix.server property on every call. start() adds
 * the app's start-up on top: it grants every permission the manifest requests, drops the
 * SQLDbHelper singleton so the database is opened again on this test's files, clears
 * MainLoader.sInitialized so init runs again, and waits 500 ms.
 */
package com.calnotix.livewp.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import com.calnotix.livewp.main.MainLoader;
import com.calnotix.stubserver.StubServer;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;

/** The stand-in server of stubs/ for tests, and the app brought to where MyApplication takes it. */
public final class StandIn {
    private static StubServer server;

    private StandIn() { }

    /**
     * Starts the stand-in server once for this class loader (one per Robolectric sandbox) and points
     * the server setting at it.
     */
    public static synchronized StubServer server() throws IOException {
        if (server == null) {
            server = StubServer.start(0);
        }
        System.setProperty("calnotix.server", server.baseUrl());
        return server;
    }

    /**
     * Grants the manifest's permissions and runs the start-up that MyApplication runs once they are
     * granted (MainLoader.init) on this test's own files, then lets its first requests come back.
     */
    public static Application start() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // statics outlive each test's Application and files under Robolectric
        java.lang.reflect.Field db = com.calnotix.livewp.store.SQLDbHelper.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        // Clears the static INSTANCE field through reflection, since it has no setter, so a later
        // use makes a new helper.
        db.set(null, null);
        MainLoader.sInitialized = false;
        MainLoader.init(app);
        Screens.settle(500);
        return app;
    }
}
