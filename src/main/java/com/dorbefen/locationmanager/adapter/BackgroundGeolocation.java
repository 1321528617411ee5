/*
 * Gives apps one shared object that turns tracking off, toggles the schedule and pace flags,
 * manages stored geofences, clears the log and uploads stored locations. Most calls write a flag
 * to TSConfig or a row through GeofenceDAO and then report on the caller's thread. sync alone runs
 * on the shared thread pool, where it reads LocationDAO, posts the JSON through post and deletes
 * what the server accepted. post is also what TSLog uses to upload its lines.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: tracking, schedule, pace, geofences, log and sync.
 */
public class BackgroundGeolocation {
    /**
     * Cached pool shared through getThreadPool; it reuses idle threads and creates new ones as
     * needed.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, not the caller's, since the instance lives for the
            // whole process; later calls ignore their context argument.
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /** Turns tracking off. */
    public void stop(TSCallback callback) {
        // The enabled flag is cleared before the service is told to stop, so a config read from
        // then on sees tracking off.
        TSConfig.getInstance(context).setEnabled(false);
        TrackingService.stop(context);
        callback.onSuccess();
    }

    public void startSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(true);
    }

    public void stopSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(false);
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        // Only stores the flag; this method starts or stops no location updates itself.
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).create(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        // Each geofence replaces a stored one with the same identifier, and onSuccess is called
        // once, with no per-item result.
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    /** Removes the given geofences; an empty list removes all. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list clears the whole table; identifiers with no stored geofence are skipped
        // silently and still end in onSuccess.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroy();
        callback.onSuccess();
    }

    /**
     * Posts the stored locations, with the config's params, to the config's url. On a 2xx answer
     * they are deleted and handed to onSuccess; otherwise they stay.
     */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                TSConfig config = TSConfig.getInstance(context);
                LocationDAO db = LocationDAO.getInstance(context);
                // Snapshot of the rows at this moment, in id order; rows persisted while the
                // request runs are not in it and so are not deleted below.
                List<LocationModel> locations = db.all();
                try {
                    JSONArray array = new JSONArray();
                    for (LocationModel location : locations) {
                        array.put(location.getJson());
                    }
                    // getParams parses a fresh object on each call, so adding the array leaves the
                    // stored params unchanged; a params key named location is overwritten.
                    // Example: params {"user":7} and two rows give
                    // {"user":7,"location":[{…},{…}]}.
                    JSONObject body = config.getParams().put("location", array);
                    int status = post(config.getUrl(), body.toString(), "application/json");
                    // Integer division keeps the hundreds digit: 200 and 204 give 2, 404 gives 4,
                    // and -1 (no valid HTTP answer) gives 0, so only a 2xx status counts.
                    if (status / 100 != 2) {
                        callback.onFailure("HTTP " + status);
                        return;
                    }
                    // Deletes by the ids taken above, then reports the same list; both callbacks
                    // run on the pool thread, not the caller's.
                    db.remove(locations);
                    callback.onSuccess(locations);
                } catch (IOException | JSONException e) {
                    TSLog.logger.error(TSLog.error("Sync failed: " + e), e);
                    callback.onFailure(e.toString());
                }
            }
        });
    }

    /** Posts the body to the url; answers the HTTP status. */
    public static int post(String url, String body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // For example "application/json; charset=utf-8", matching the UTF-8 bytes written
            // below.
            connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
            // The stream is closed before the response code is read, which completes the request
            // body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            // Runs whether the write and read succeeded or threw; an IOException still reaches the
            // caller.
            connection.disconnect();
        }
    }
}
