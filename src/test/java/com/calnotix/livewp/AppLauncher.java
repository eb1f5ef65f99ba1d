/*
 * Running the manifest's launcher activity twice under Robolectric gives a first-start view and a
 * granted-start view. Both runs talk to a loopback stub server. The first run captures the tree
 * and screenshot, then, if an alert is showing, clicks its positive button and answers the
 * permission request it caused. The second run builds a fresh activity from the same intent. The
 * server is shut down only after the second run.
 */
package com.calnotix.livewp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.stubserver.StubServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts the app" under Robolectric: starts the stand-in server of stubs/ on loopback and points the
 * server setting (-Dcalnotix.server) at it, launches the manifest's MAIN/LAUNCHER activity, keeps it for
 * -Dlaunch.millis (default 1500) of Robolectric time, prints the visible view tree and saves
 * -Dlaunch.png (default target/screenshots/launch.png): the first start, with the permission note.
 * Then it agrees to the note, grants the permissions as the system would, and starts the app once
 * more (the same PNG name with "-granted"). Not matched by surefire's default includes,
 * so `mvn test` skips it. Run with `mvn -q test -Dtest=AppLauncher` or `mvn -q test-compile exec:exec@launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * Runs this class through JUnitCore and prints every failure trace. It exits 0 only when the
     * run succeeded and exactly one test ran, so a run that executes nothing also exits 1.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl reports it. The property is set
        // before any activity exists, so the app reads the stub address at its first start.
        StubServer server = StubServer.start(0);
        System.setProperty("calnotix.server", server.baseUrl());
        System.out.println("stand-in server: " + server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's MAIN/LAUNCHER entry. The same intent
        // is reused for both starts.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("launching " + cls.getName() + " (application " + app.getClass().getName() + ")");
        // try-with-resources closes the controller, which tears the first activity down before the
        // second start builds a new one.
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup()) {
            Screens.settle(Long.getLong("launch.millis", 1500));
            Activity activity = controller.get();
            System.out.println("resumed: " + activity + ", title \"" + activity.getTitle() + "\"");
            Screens.dumpTree(activity.getWindow().getDecorView(), System.out);
            File png = Screens.capture(activity.getWindow().getDecorView(),
                    new File(System.getProperty("launch.png", "target/screenshots/launch.png")));
            System.out.println("screenshot: " + png.getAbsolutePath());

            // The guard skips the agree-and-grant step when no alert is showing, for example on a
            // start where nothing is asked.
            android.app.Dialog note = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (note instanceof android.app.AlertDialog && note.isShowing()) {
                System.out.println("dialog:");
                Screens.dumpTree(note.getWindow().getDecorView(), System.out);
                // the user agrees; the system then grants what the app asked for
                ((android.app.AlertDialog) note).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                Screens.settle(100);
                // The request is null when the click asked for no permissions, and then nothing is
                // granted.
                org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                        org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission();
                if (request != null) {
                    org.robolectric.Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
                    // A fresh int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED,
                    // so every requested permission is reported as granted.
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                            new int[request.requestedPermissions.length]);
                }
                // Gives the app time to act on the grant before the first activity is closed.
                Screens.settle(Long.getLong("launch.millis", 1500));
            }
        }
        // the next start, with the permissions granted and the app initialised
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup()) {
            Screens.settle(Long.getLong("launch.millis", 1500));
            Activity activity = controller.get();
            System.out.println("next start, permissions granted:");
            Screens.dumpTree(activity.getWindow().getDecorView(), System.out);
            // For example, target/screenshots/launch.png becomes
            // target/screenshots/launch-granted.png. Every ".png" in the path is replaced, not
            // only the extension.
            File png = Screens.capture(activity.getWindow().getDecorView(), new File(System.getProperty(
                    "launch.png", "target/screenshots/launch.png").replace(".png", "-granted.png")));
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            // Runs whether the second start succeeds or throws.
            server.stop();
        }
    }
}
