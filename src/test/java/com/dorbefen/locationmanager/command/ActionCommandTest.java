/*
 * Checks that a queued list of commands keeps running past bad entries. Each test enqueues a JSON
 * array ending in the same final command and waits until TrackingService has been stopped and the
 * config reports tracking off. It then checks that the bad entry before it, an unknown action or
 * an empty command, was logged as an error.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.service.TrackingService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActionCommandTest {
    private Application app;
    private TSConfig config;

    @Before
    public void setUp() throws Exception {
        // Resetting singletons makes TSConfig build anew for this test's application instead of
        // reusing a former test's state.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        config = TSConfig.getInstance(app);
        // Tracking starts enabled, so the later assertFalse shows that the queue itself turned it
        // off.
        config.setEnabled(true);
    }

    /** Runs the queue until it stops tracking; checks that it did. */
    private void runQueueUntilStop(String commands) throws Exception {
        ActionCommand.enqueue(app, new JSONArray(commands));
        Intent[] stopped = new Intent[1];
        // The queue runs on another thread, so the test polls in real time; the one-slot array
        // carries the stopped intent out of the lambda.
        TestSupport.await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(TrackingService.class.getName(), stopped[0].getComponent().getClassName());
        assertFalse(config.getEnabled());
    }

    @Test
    public void stopRunsAfterAnUnknownAction() throws Exception {
        runQueueUntilStop("[[\"unknown\"], [\"\"]]");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("unknown")));
    }

    @Test
    public void malformedCommandIsLoggedAndSkipped() throws Exception {
        runQueueUntilStop("[[], [\"\"]]");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR));
    }
}
