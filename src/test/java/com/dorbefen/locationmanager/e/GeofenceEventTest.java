/*
 * Drives geofence handling end to end under Robolectric. setUp stores an "office" geofence, and
 * enter broadcasts to GeofenceBroadcastReceiver the intent a platform ENTER transition would
 * carry, then drains the main looper. The tests then inspect the GeofenceEvents posted on the
 * EventBus, the records in LocationDAO, the body a local HTTP server receives on auto-sync, and
 * the wake lock. finishTask advances the looper clock by one second and requires that the latest
 * wake lock is no longer held, so each path must end its background work.
 */
package com.dorbefen.locationmanager.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.xms.g.location.GeofencingEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventTest {
    private Application app;
    private TSConfig config;
    /**
     * The default EventBus is shared across tests, so tearDown unregisters this subscriber to keep
     * events from piling up into the next test.
     */
    private final Subscriber subscriber = new Subscriber();

    public static class Subscriber {
        final List<GeofenceEvent> geofenceEvents = new ArrayList<>();

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            geofenceEvents.add(event);
        }
    }

    public static class PersistSubscriber {
        final List<PersistEvent> persistEvents = new ArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            persistEvents.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Resetting singletons keeps config, stored records and geofences from a former test out
        // of this one.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        config = TSConfig.getInstance(app);
        // The centre equals the location enter sends, so the triggering point lies inside the 200
        // m radius.
        BackgroundGeolocation.getInstance(app).addGeofence(new TSGeofence.Builder()
                .setIdentifier("office").setLatitude(40.75).setLongitude(-73.97).setRadius(200).build());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
    }

    /** Sends the intent that the location platform sends for an ENTER transition. */
    private void enter(String geofenceId) {
        Location location = new Location("gps");
        location.setLatitude(40.75);
        location.setLongitude(-73.97);
        ArrayList<String> ids = new ArrayList<>();
        ids.add(geofenceId);
        // The keys are GeofencingEvent's own constants, so fromIntent reads them back; 1 is
        // Geofence's ENTER code, and the location extra must be set or fromIntent returns null.
        app.sendBroadcast(new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, 1)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids)
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location));
        // idle runs the main-looper work the broadcast queued, so its results can be checked right
        // after.
        shadowOf(app.getMainLooper()).idle();
    }

    private void finishTask() {
        // Advancing the fake clock by a second runs delayed tasks, such as one scheduled to end
        // the background work.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void enterForAStoredGeofencePostsAndStoresItsLocation() throws Exception {
        EventBus.getDefault().register(subscriber);
        enter("office");

        assertEquals(1, subscriber.geofenceEvents.size());
        // The posted location carries the geofence as JSON, with the identifier and the transition
        // name.
        JSONObject geofence = subscriber.geofenceEvents.get(0).getLocation().getGeofence();
        assertEquals("office", geofence.getString("identifier"));
        assertEquals("ENTER", geofence.getString("action"));
        // The stored record keeps the same geofence object under the "geofence" key.
        assertEquals("office", LocationDAO.getInstance(app).all().get(0).getJson().getJSONObject("geofence").getString("identifier"));
        finishTask();
    }

    /**
     * Returns the raw request body that a local server got from an auto-sync that it answered with
     * the given status.
     */
    private String syncTo(int status) throws Exception {
        StringBuilder received = new StringBuilder();
        // Port 0 lets the system choose a free port; the URL below reads the actual one back from
        // the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // The handler runs on the server's thread, so the appends and the final read lock
                // the same builder.
                synchronized (received) {
                    received.append(body.toString(StandardCharsets.UTF_8));
                }
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        try {
            config.updateWithJSONObject(new JSONObject()
                    .put("autoSync", true)
                    .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations")
                    .put("params", new JSONObject().put("device", "test")));
            enter("office");
            // The sync's callback schedules the end of the background task.
            TestSupport.await(() -> !shadowOf(app.getMainLooper()).getNextScheduledTaskTime().isZero());
            finishTask();
        } finally {
            // stop(0) closes the server without waiting for exchanges to finish.
            server.stop(0);
        }
        synchronized (received) {
            return received.toString();
        }
    }

    @Test
    public void autoSyncPostsTheLocationAndEmptiesTheStore() throws Exception {
        // The params object is merged into the body at top level next to the "location" array, so
        // "device" is read directly.
        JSONObject body = new JSONObject(syncTo(200));
        assertEquals("test", body.getString("device"));
        assertEquals("office", body.getJSONArray("location").getJSONObject(0).getJSONObject("geofence").getString("identifier"));
        // A 200 answer empties the store, while the 500 case below keeps the one record.
        assertTrue(LocationDAO.getInstance(app).all().isEmpty());
    }

    @Test
    public void failedSyncKeepsTheLocation() throws Exception {
        syncTo(500);
        assertEquals(1, LocationDAO.getInstance(app).all().size());
    }

    @Test
    public void unknownGeofenceOrNoRecordsToPersistStoresNothingAndEndsTheTask() throws Exception {
        EventBus.getDefault().register(subscriber);
        // "elsewhere" is not a stored geofence, so nothing is posted or stored, yet the background
        // work must still end.
        enter("elsewhere");
        assertTrue(subscriber.geofenceEvents.isEmpty());
        assertTrue(LocationDAO.getInstance(app).all().isEmpty());
        finishTask();

        // With maxRecordsToPersist set to 0, even an ENTER for the known geofence stores nothing.
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        enter("office");
        assertTrue(LocationDAO.getInstance(app).all().isEmpty());
        finishTask();
    }

    @Test
    public void persistModeForLocationsOnlyKeepsGeofenceEventsOut() throws Exception {
        // In location-only persist mode, a geofence ENTER adds no record.
        config.updateWithJSONObject(new JSONObject().put("persistMode", TSConfig.PERSIST_MODE_LOCATION));
        enter("office");
        assertTrue(LocationDAO.getInstance(app).all().isEmpty());
        finishTask();
    }

    @Test
    public void builderRefusesInvalidGeofences() {
        // Each builder breaks exactly one rule: no identifier, latitude 91 above 90, longitude 181
        // above 180, and radius 0.
        TSGeofence.Builder[] invalid = {
                new TSGeofence.Builder().setLatitude(0).setLongitude(0).setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(91).setLongitude(0).setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(0).setLongitude(181).setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(0).setLongitude(0).setRadius(0)};
        for (TSGeofence.Builder builder : invalid) {
            assertThrows(TSGeofence.Exception.class, builder::build);
        }
    }

    @Test
    public void persistEventNeedsThePluginLicence() {
        PersistSubscriber persistSubscriber = new PersistSubscriber();
        // Registering a PersistEvent subscriber sets up the case the test checks: with it present,
        // an ENTER yields no PersistEvent and no stored record.
        EventBus.getDefault().register(persistSubscriber);
        try {
            enter("office");
        } finally {
            EventBus.getDefault().unregister(persistSubscriber);
        }
        assertTrue(persistSubscriber.persistEvents.isEmpty());
        assertTrue(LocationDAO.getInstance(app).all().isEmpty());
        finishTask();
    }

    @Test
    public void persistDropsRecordsBeyondMaxRecordsToPersist() throws Exception {
        // With a limit of 2, three records with times 0, 1 and 2 leave only the newest two, so the
        // oldest (0) is dropped and [1, 2] remain in order.
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 2));
        for (int i = 0; i < 3; i++) {
            Location location = new Location("gps");
            location.setTime(i);
            LocationDAO.getInstance(app).persist(new TSLocation(app, location, ActivityRecognitionService.getMostProbableActivity()));
        }
        List<Long> times = new ArrayList<>();
        LocationDAO.getInstance(app).all().forEach(m -> times.add(m.getJson().optLong("timestamp")));
        assertEquals(List.of(1L, 2L), times);
    }
}
