/*
 * Checks that the event tracker buffers tracked events as JSON fragments, each ending in a comma,
 * in a single file under the app's files/event directory. Within a few seconds it uploads them to
 * the server as one dataCollection array and then removes the file. The test clears the tracker's
 * static instance by reflection before init, so tracker state from earlier tests does not carry
 * in.
 */
package com.calnotix.callkit.analytics;

import static org.junit.Assert.*;

import android.app.Application;
import com.calnotix.livewp.testing.Screens;
import com.calnotix.livewp.testing.StandIn;
import com.calnotix.stubserver.Store;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    /** track appends "JSON," to one file under files/event/; the upload sends them as one array and deletes the file. */
    @Test
    public void trackAndUpload() throws Exception {
        Store store = StandIn.server().store();
        Application app = StandIn.start();
        Field f = EventTracker.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null); // as at a new launch: the tracker is made once per process
        EventTracker.init(app);
        EventTracker.track("t5_open");
        EventTracker.track("t5_pick", "k", 1);

        // Exactly one file is expected: both track calls append to the same file rather than
        // writing one file per event.
        File[] files = new File(app.getFilesDir(), "event").listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertEquals("{\"event\":\"t5_open\"},{\"event\":\"t5_pick\",\"param\":{\"k\":1}},", text);

        // Waiting 3000 ms gives the tracker time to upload; the file being gone afterwards shows
        // the upload has run.
        Screens.settle(3000);
        assertFalse(files[0].exists());
        // Rebuilds the expected body by dropping the trailing comma and wrapping the fragments,
        // giving {"dataCollection":[{t5_open},{t5_pick}]}. The comparison is between parsed JSON
        // objects, so spacing does not matter.
        JsonObject sent = JsonParser.parseString("{\"dataCollection\":[" + text.substring(0, text.length() - 1) + "]}")
                .getAsJsonObject();
        // Reads of the Store are made while holding its monitor, as all the tests here do.
        synchronized (store) {
            assertTrue(store.logs.contains(sent));
        }
    }
}
