/*
 * Checks licence handling under Robolectric. Settings.checkPermissions refuses and shows the user
 * a toast. A plug-in event is recorded in the config, but PluginManager.initialize still refuses
 * without a key. runPluginsFromConfig logs each bad entry and goes on to the next, so all three
 * failures appear in the log.
 */
package com.dorbefen.locationmanager.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.tslocationmanager.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private android.app.Application app;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset so each test's TSConfig and PluginManager start from this
        // application's state.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void platformLicenceRefusesAndTellsTheUser() {
        assertFalse(Settings.checkPermissions(app));
        // The toast is posted to the main looper, so it appears only after the looper runs.
        shadowOf(app.getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pluginEventIsRecordedButInitializeRefusesWithoutAKey() {
        PluginManager manager = PluginManager.getInstance();
        manager.onPluginEvent(app, PluginManager.pluginEventId);
        // The config reads back the event id that onPluginEvent stored.
        assertEquals(PluginManager.pluginEventId, TSConfig.getInstance(app).getPluginForEvent(Application.q("")));
        assertFalse(manager.initialize(app));
    }

    @Test
    public void runPluginsFromConfigGoesOnPastBadEntries() throws Exception {
        // A JSONObject carries all three bad entries, so one call has to get past each failure to
        // log all of them.
        PluginManager.getInstance().runPluginsFromConfig(app, new JSONObject().put("none", 99).put("text", "x").put("missing", 1));
        // Each entry is logged: no plug-in class for event 99, a value that is no number, a class not found.
        for (String logged : new String[]{"NullPointerException", "cannot be converted to int", "ClassNotFoundException"}) {
            assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(logged)));
        }
    }
}
