package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.plugin.PluginManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers for the library's tests. */
public class TestSupport {
    /** Drops the singletons that a former test's application made. */
    public static void resetSingletons() throws Exception {
        // Each class here must have a static field named "instance", or getDeclaredField throws
        // and every setUp fails. Robolectric makes a new application per test, while static fields
        // live on in the JVM.
        for (Class<?> c : new Class<?>[]{TSConfig.class, BackgroundGeolocation.class, LocationDAO.class, GeofenceDAO.class, TSLocationManager.class, PluginManager.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Waits, up to five seconds, for work on other threads to make the condition true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once before any sleep, so a condition that is already true
        // costs no wait.
        boolean met = condition.getAsBoolean();
        // Robolectric fakes the clock: count real sleeps.
        for (int i = 0; i < 500 && !met; i++) {
            // 500 sleeps of 10 ms bound the wait at about five seconds.
            TimeUnit.MILLISECONDS.sleep(10);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }
}
