/*
 * Opens one SQLite file holding two tables, locations and geofences, and serves the location side.
 * persist inserts a TSLocation's JSON and then prunes by age and count from TSConfig, all reads
 * the rows back in insertion order, and remove deletes rows by id. These three methods synchronize
 * on the one instance, so a prune never interleaves with a read or a delete. GeofenceDAO uses the
 * same helper for the geofence table.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's SQLite database, and its location store.
 */
public class LocationDAO extends SQLiteOpenHelper {
    static final String LOCATIONS = "locations";
    static final String GEOFENCES = "geofences";

    private static LocationDAO instance;

    /**
     * Kept so persist can reach TSConfig.
     */
    private final Context context;

    private LocationDAO(Context context) {
        // Version 1; SQLiteOpenHelper calls onCreate only when the database does not yet exist.
        super(context, "background_geolocation.db", null, 1);
        this.context = context;
    }

    public static synchronized LocationDAO getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDAO(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses them, so the largest ids are the newest
        // rows, which the count limit in persist relies on.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the location, then drops what is older than maxDaysToPersist days or beyond the
     * newest maxRecordsToPersist records, each where it is above 0.
     */
    public synchronized boolean persist(TSLocation location) {
        SQLiteDatabase db = getWritableDatabase();
        // The stored timestamp is this insert time, not the location's own time, so the age limit
        // counts from when a row was saved.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("timestamp", now);
        values.put("data", location.toString());
        // insert answers -1 on failure; then nothing is pruned and false is returned.
        if (db.insert(LOCATIONS, null, values) == -1) {
            return false;
        }
        TSConfig config = TSConfig.getInstance(context);
        int maxDays = config.getMaxDaysToPersist();
        if (maxDays > 0) {
            // Example: maxDays 1 deletes every row whose timestamp is more than 86,400,000 ms
            // before now, not only rows from this call.
            db.delete(LOCATIONS, "timestamp < ?", new String[]{String.valueOf(now - TimeUnit.DAYS.toMillis(maxDays))});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords > 0) {
            // Keeps only the newest maxRecords ids; with 100 and 103 rows, the three oldest are
            // deleted.
            db.delete(LOCATIONS, "id NOT IN (SELECT id FROM " + LOCATIONS + " ORDER BY id DESC LIMIT ?)", new String[]{String.valueOf(maxRecords)});
        }
        return true;
    }

    public synchronized List<LocationModel> all() {
        List<LocationModel> result = new ArrayList<>();
        // Ordered by id, so the list follows insertion order.
        try (Cursor cursor = getReadableDatabase().query(LOCATIONS, new String[]{"id", "data"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                result.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return result;
    }

    public synchronized void remove(List<LocationModel> locations) {
        SQLiteDatabase db = getWritableDatabase();
        for (LocationModel location : locations) {
            // One delete per id; an id already gone deletes nothing and raises no error.
            db.delete(LOCATIONS, "id = ?", new String[]{String.valueOf(location.getId())});
        }
    }
}
