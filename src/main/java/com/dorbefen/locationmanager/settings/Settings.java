/*
 * Holds the location service's configuration as static fields that are mirrored into a
 * SharedPreferences store, driven by the SettingEntry descriptors in settingsList. loadSettings
 * walks that list and, for each writable key found in an incoming JSON object, converts and clamps
 * the value (parseJsonValue), passes it through an optional named setter (invokeSetter), writes
 * the result into the same-named static field by reflection (setFieldValue) and queues the parsed
 * value in one editor (writePreference). buildJsonSettings reads stored values back through
 * readPreference. verifyAppSignature compares a manifest meta-data key with a digest built from
 * the package name and reports a mismatch through the log and EventBus; refreshSettings either
 * runs that check or falls back to resetToDefaults. prefs must hold a SharedPreferences instance
 * before any method that reads or writes preferences runs.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.verify.PlatformVerifier;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.DetectedActivity;
import com.dorbefen.xms.g.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Settings {
    public static final String versionKey = Application.q("");
    public static final String fileName = Application.q("");
    public static final String baseUrl = Application.q("");
    public static final String defaultTag = Application.q("");

    public static final String headerPrefix = "";
    public static final String footerPrefix = "";

    public static final String headerName = Application.q("");
    public static final String separator = "";
    public static final String emptyText = "";

    public static final String hostAddress = Application.q("");

    private static final String secretKey = Application.q("");

    public static final String authScheme = Application.q("");
    public static final String pathPrefix = "";
    public static final String pathSuffix = "";
    public static final String dataKey = Application.q("");

    public static final boolean enabled = true;
    public static final boolean verboseLogging = false;
    public static final boolean debugFlag = false;
    public static final boolean defaultDisabled = false;
    public static final boolean defaultInactive = false;
    public static final boolean defaultActive = true;
    public static final boolean defaultStopped = false;
    public static final boolean defaultPaused = false;
    public static final boolean defaultHidden = false;
    public static final boolean defaultVisible = true;
    public static final boolean defaultLocked = false;

    public static final int defaultState = 0;
    public static final int ZERO = 0;

    public static final long ZERO_LONG = 0L;
    public static final int NO_VALUE = -1;
    public static final int NOT_SET = -1;
    public static final int INVALID_VALUE = -1;
    public static final int ONE = 1;
    public static final int logLevelDefault = 5;
    public static final int maxHistoryDefault = 3;

    public static final long oneSecondMs = 1000L;
    public static final long minUpdateIntervalMs = 1000L;
    public static final long tenSecondsMs = 10000L;

    public static final int maxSpeedThreshold = 75;
    public static final float minAccuracy = 100;
    public static final long minDistanceInterval = 5;
    public static final long maxBatchTimeoutMs = 10000;
    public static final int BATCH_SIZE_DEFAULT = 25;
    public static final Float DEFAULT_ACCURACY = 100f;

    // Defaults!
    public static final Float baseAccuracy = 10f;
    public static final Float minDisplacement = 1f;
    public static final Integer httpTimeoutDefault = 60;
    public static final Integer defaultBatchSize = 25;
    public static final Boolean defaultFlag = false;
    public static final Integer zeroInt = 0;
    public static final Integer intervalMs = 60000;
    public static final String defaultValue = null;

    /**
     * Declared after zeroInt because its initialiser reads that field, so during class
     * initialisation it gets 0 rather than null.
     */
    public static final Integer defaultInt = zeroInt;

    // LOCATION OPTIONS
    public static Float lastDistance;
    /**
     * These boxed location fields start as null; the getters that return primitives unbox them, so
     * each must be assigned before its getter is called or that getter throws
     * NullPointerException.
     */
    public static Integer lastAccuracy;
    public static Long lastFixTime;
    public static Long lastTimestampMs;
    public static Long lastLocationTime;
    public static Long lastUpdateTime;
    public static Long lastSeenTime;
    public static String providerName;
    public static Float baseDistance;
    public static Float scaleFactor;
    public static Float scaleMultiplier;

    /**
     * Descriptor table driving loadSettings, buildJsonSettings and resetToDefaults in list order;
     * each entry's key is used both as the preferences key and as the exact name of a declared
     * static field for setFieldValue.
     */
    public static ArrayList<SettingEntry> settingsList = new ArrayList<>();

    /**
     * Cleared at the start of every loadSettings and filled with each incoming key before its
     * value is parsed, so a key whose value then fails to parse is still listed; isKeyChanged only
     * reflects the latest load.
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();

    // FLAGS
    public static Boolean paused;
    /**
     * Boxed flags start as null, except firstRun, which starts false; the boolean getters below
     * unbox them and need them set first.
     */
    public static Boolean foreground;
    public static Boolean syncing;
    public static Boolean firstRun = defaultFlag;
    public static Boolean running;
    public static Boolean started;
    public static Boolean connected;
    public static Boolean locationEnabled;
    public static Boolean gpsEnabled;
    public static Boolean batteryLow;
    public static Boolean networkAvailable;
    public static Boolean stationary;
    public static Boolean motionDetected;
    public static Boolean autoSyncEnabled;
    public static Boolean debug;
    public static Boolean eventEnabled;
    public static Boolean trackingEnabled;
    public static Boolean highAccuracy;
    public static Boolean stopOnTerminate;
    public static Boolean subscribed;
    public static Boolean tracking;
    public static Boolean oreoFlag;

    /**
     * busy suppresses isTracking; dirty, checked and hasMetaData together decide whether
     * refreshSettings resets; debuggable is recorded by verifyAppSignature and read by
     * reportFailure; applied turns true once loadSettings finishes.
     */
    private static boolean busy = false;
    private static boolean dirty = false;
    private static boolean checked = false;
    private static boolean installedSafe = false;
    private static boolean hasMetaData = false;
    private static boolean debuggable = false;
    private static boolean applied = false;

    // CONFIG OPTIONS
    public static String apiKey;
    public static String username;
    public static String userId;
    public static String deviceId;
    public static String token;
    public static String sessionId;
    public static String nameOverride;
    public static String hostName;
    public static String fallbackName;
    public static String clientName;
    public static String serverUrl;
    public static String appName;
    public static String cachedKey;
    public static String sdkVersion;
    public static Integer priority;
    public static Integer errorCount;
    public static Integer maxRecords;
    public static Integer maxRetryCount;
    public static Integer pollInterval;
    public static Integer logLevel = logLevelDefault;
    public static Integer logLevelOverride;
    public static Integer maxAge;
    public static Integer maxHistory = maxHistoryDefault;
    public static Integer httpTimeout;
    public static Integer activityMode;
    public static Integer gpsStatus;
    public static Integer lastActivityType;
    public static Integer pendingCount;

    public static Long sessionStartTime;

    public static ArrayList<Integer> trackedActivityTypes;

    // Configs
    public static JSONObject localConfig;
    public static JSONObject remoteConfig;
    public static JSONObject cachedConfig;
    public static JSONArray cachedArray;

    private static SharedPreferences prefs;

    /**
     * Sets oreoFlag only on API 26 or later; on older releases it returns whatever oreoFlag
     * already held, which must be non-null for the unboxing return.
     */
    private static boolean isOreoOrNewer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoFlag = true;
        }
        return oreoFlag;
    }

    private static boolean getConnected() {
        return connected;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static String getSessionId() {
        // Maps an empty sessionId to null; sessionId itself must be non-null or isEmpty throws.
        return !sessionId.isEmpty() ? sessionId : null;
    }

    private static JSONObject getRemoteConfig() { return remoteConfig; }

    private static String getToken() {
        return token;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static String getProviderName() {
        // When providerName is null a fixed text from Application.q is returned instead, without
        // storing it in the field.
        return providerName != null ? providerName : Application.q("");
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static Integer getHttpTimeout() {
        return httpTimeout;
    }

    private static boolean getActive() {
        return running;
    }

    private static String getUserId() {
        return !userId.isEmpty() ? userId : null;
    }

    private static Integer getPendingCount() {
        return pendingCount;
    }

    private static long getLastSeenTime() {
        return lastSeenTime;
    }

    /**
     * When serverUrl matches neither accepted value (compared case-insensitively), a warning is
     * logged and the field itself is overwritten, so later calls return the replacement without
     * warning again.
     */
    private static String getServerUrl() {
        if (
            !serverUrl.equalsIgnoreCase(Application.q("")) &&
            !serverUrl.equalsIgnoreCase(Application.q(""))
        ) {
            TSLog.logger.warn(TSLog.warn(Application.q("") + serverUrl));
            serverUrl = Application.q("");
        }
        return serverUrl;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getGpsStatus() {
        return gpsStatus;
    }

    private static int getActivityMode() {
        return activityMode;
    }

    private static Integer getLastActivityType() {
        return lastActivityType;
    }

    private static Integer getMaxRetryCount() {
        return maxRetryCount;
    }

    private static String getUsername() {
        return username;
    }

    private static String getFallbackName() {
        return fallbackName;
    }

    private static String getHostName() {
        return hostName;
    }

    private static Integer getLogLevelOverride() {
        return logLevelOverride;
    }

    /**
     * An empty nameOverride falls back to fallbackName, which may itself be null; nameOverride
     * must be non-null.
     */
    private static String getDisplayName() {
        return !nameOverride.isEmpty() ? nameOverride : fallbackName;
    }

    /**
     * Rounds accuracy to the nearest multiple of 5 and adds baseDistance times scaleMultiplier for
     * each step of 5. Example: baseDistance 10, scaleMultiplier 0.1, accuracy 23 gives floor(4.6 +
     * 0.5) = 5, so multiple 25 and the result is 10 + 10 * 0.1 * 5 = 15. Non-positive accuracy, or
     * highAccuracy set, returns baseDistance unchanged.
     */
    private static float computeScaledDistance(float accuracy) {
        if ((accuracy <= 0) || getHighAccuracy()) {
            return baseDistance;
        }

        float multiple = (float) (5 * Math.floor((accuracy / 5.0) + 0.5));
        if (multiple < 0) { multiple = 0; }

        return baseDistance + (baseDistance * scaleMultiplier * (multiple / 5));
    }

    private static long getSessionStartTime() {
        return sessionStartTime;
    }

    private static Boolean isKeyChanged(String key) {
        return changedKeys.contains(key);
    }

    /**
     * Type codes: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSON object and 6 JSON array,
     * the last two stored as text and parsed here. A stored JSON text that does not parse is
     * logged and an empty object or array is returned. An unknown code returns null.
     */
    private static Object readPreference(SettingEntry entry) {
        try {
            switch (entry.type) {
                case 0: { // String
                    return prefs.getString(entry.key, (entry.defaultValue != null ? entry.defaultValue.toString() : null));
                }
                case 1: { // Integer
                    return prefs.getInt(entry.key, (Integer) entry.defaultValue);
                }
                case 2: { // Float
                    return prefs.getFloat(entry.key, (Float) entry.defaultValue);
                }
                case 3: { // Boolean
                    return prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                }
                case 4: { // Long
                    return prefs.getLong(entry.key, (Long) entry.defaultValue);
                }
                case 5: { // JSONObject
                    try {
                        return new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.q("") + entry.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                }
                case 6: { // JSONArray
                    try {
                        return new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.q("") + entry.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
                }
                default: {
                    return null;
                }
            }
        } catch (ClassCastException e) {
            // Stored value does not match the entry's type: fall back to the default.
            TSLog.logger.warn(TSLog.warn(Application.q("") + entry.key + Application.q("")));
            // SharedPreferences throws ClassCastException when the stored value has a different
            // type from the one requested, for example an int read with getString.
            return entry.defaultValue;
        }
    }

    /**
     * A null value is replaced by the entry's default. Without a setterName the value is returned
     * untouched. Otherwise the setter is looked up by name with the boxed parameter type for codes
     * 0, 1, 2 and 4. For any other code no lookup happens and the default is returned, discarding
     * the value. Reflection failures are logged and give null.
     */
    private static Object invokeSetter(Object value, SettingEntry entry) {
        if (value == null) {
            value = entry.defaultValue;
        }
        if (entry.setterName == null) { return value; }

        Method method;
        try {
            switch (entry.type){
                case 0: {
                    method = Settings.class.getMethod(entry.setterName, String.class);
                    break;
                }
                case 1: {
                    method = Settings.class.getMethod(entry.setterName, Integer.class);
                    break;
                }
                case 4: {
                    method = Settings.class.getMethod(entry.setterName, Long.class);
                    break;
                }
                case 2: {
                    method = Settings.class.getMethod(entry.setterName, Float.class);
                    break;
                }
                default: {
                    method = null;
                }
            }

            if (method != null) {
                // The setter's return value, not its input, is what the caller stores in the
                // field; Method.invoke yields null for a void method. The receiver argument is
                // ignored for static methods.
                return method.invoke(Settings.class, value);
            } else {
                return entry.defaultValue;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * loadSettings checks json.has first, so json.get finds the key here. An explicit JSON null
     * compares equal to null under org.json and yields the default. Codes 0, 5 and 6 keep the raw
     * value. Codes 1, 2, 3 and 4 are coerced by the typed getters, and a NumberFormatException
     * during that coercion returns the default.
     */
    private static Object parseJsonValue(JSONObject json, SettingEntry entry) throws JSONException {
        Object value = json.get(entry.key);
        if (value.equals(null)) { return entry.defaultValue; }

        try {
            switch (entry.type) {
                case 3: {
                    value = json.getBoolean(entry.key);
                    break;
                }
                case 1: {
                    value = json.getInt(entry.key);
                    break;
                }
                case 4: {
                    value = json.getLong(entry.key);
                    break;
                }
                case 2: {
                    // The JSON number is read as a double and narrowed to float, so precision
                    // beyond float is lost before clamping.
                    value = (float) json.getDouble(entry.key);
                    break;
                }
            }
        } catch (NumberFormatException e) {
            TSLog.logger.warn(TSLog.warn(Application.q("") + entry.key + Application.q("") + value + Application.q("") + entry.defaultValue + Application.q("")));
            return entry.defaultValue;
        }

        // Raise values below the entry's minimum up to that minimum.
        if (entry.bound != null) {
            Object bound = entry.bound;
            Object clamped = null;
            switch (entry.type) {
                case 2: {
                    if ((Float) value < (Float) bound) { clamped = bound; }
                    break;
                }
                case 4: {
                    if ((Long) value < (Long) bound) { clamped = bound; }
                    break;
                }
                case 1: {
                    if ((Integer) value < (Integer) bound) { clamped = bound; }
                    break;
                }
            }
            if (clamped != null) {
                TSLog.logger.warn(TSLog.warn(Application.q("") + entry.key + Application.q("") + value + Application.q("") + clamped));
                value = clamped;
            }
        }

        return value;
    }

    /**
     * Updates the field first, then persists it asynchronously with apply, so readers in this
     * process see the new value at once.
     */
    private static void setLastLocationTime(long timestamp) {
        lastLocationTime = timestamp;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(Application.q(""), lastLocationTime);
        ed.apply();
    }

    private static void setActive(Boolean active) {
        SharedPreferences.Editor ed = prefs.edit();
        running = active;
        ed.putBoolean(Application.q(""), running);
        ed.apply();
    }

    private static void setLastDistance(Float distance) {
        lastDistance = distance;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat(Application.q(""), lastDistance);
        ed.apply();
    }

    /**
     * Unlike its neighbouring setters, this one only changes the in-memory field and writes
     * nothing to preferences.
     */
    private static void setLastAccuracy(Integer accuracy) {
        lastAccuracy = accuracy;
    }

    /**
     * Only queues writes on the caller's editor; the caller must apply it. Codes 5 and 6 are
     * stored as their JSON text, which readPreference parses back. A null value under code 0
     * stores a null string. Unknown codes write nothing.
     */
    private static void writePreference(Object value, SettingEntry entry, SharedPreferences.Editor ed) {
        switch (entry.type) {
            case 0: {
                ed.putString(entry.key, (value != null) ? value.toString() : null);
                break;
            }
            case 1: {
                ed.putInt(entry.key, (Integer) value);
                break;
            }
            case 2: {
                ed.putFloat(entry.key, (Float) value);
                break;
            }
            case 3: {
                ed.putBoolean(entry.key, (Boolean) value);
                break;
            }
            case 4: {
                ed.putLong(entry.key, (Long) value);
                break;
            }
            case 5:
            case 6: {
                ed.putString(entry.key, value.toString());
                break;
            }
        }
    }

    /**
     * In a debuggable build both texts are replaced by fixed ones. The block goes to logcat and is
     * also posted as a SettingsFailureEvent on the default EventBus, so any registered subscriber
     * is notified.
     */
    private static void reportFailure(String title, String message) {
        if (debuggable) {
            title = Application.q("");
            message = Application.q("");
        }
        StringBuffer sb = new StringBuffer();

        sb.append(TSLog.header(title));
        sb.append(TSLog.boxRow(message));

        Log.i(Application.q(""), sb.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    /**
     * Read-only entries and keys absent from json are skipped. For each remaining entry the order
     * is parse, setter, field, then preference; the preference receives the parsed value rather
     * than the setter's result. A JSONException skips only that entry. One apply commits all
     * queued writes, and applied becomes true even if some entries failed.
     */
    private static void loadSettings(JSONObject json) {
        changedKeys.clear();
        SharedPreferences.Editor ed = prefs.edit();

        for (int i=0;i<settingsList.size();i++){
            SettingEntry entry = settingsList.get(i);
            if (entry.readOnly || !json.has(entry.key)) { continue; }
            try {
                changedKeys.add(entry.key);
                Object value = parseJsonValue(json, entry);
                // Update Settings field dynamically
                Object result = invokeSetter(value, entry);
                setFieldValue(result, entry);
                writePreference(value, entry, ed);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Pushes the possibly updated logLevel and maxHistory into TSLog after the loop; both
        // fields start from their defaults (5 and 3) so unboxing here succeeds unless a load set
        // them to null.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        ed.apply();
        applied = true;
    }

    private static void setBusy(boolean value) {
        busy = value;
    }

    private static boolean verifyApp(Context context) {
        return verifyAppSignature(context);
    }

    private static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Maps an accuracy value to a LocationRequest priority: -2, -1 and 0 give high accuracy, 100
     * gives low power, 1000 and 3000 give no power, and 10 or any other value, for example 50,
     * gives balanced. A null argument throws NullPointerException when the switch unboxes it.
     */
    private static Integer toLocationPriority(Integer accuracy) {
        switch (accuracy) {
            case -2:
            case -1:
            case 0: {
                return LocationRequest.getPRIORITY_HIGH_ACCURACY();
            }

            case 10:
            default: {
                return LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
            }

            case 100: {
                return LocationRequest.getPRIORITY_LOW_POWER();
            }
            case 1000:
            case 3000: {
                return LocationRequest.getPRIORITY_NO_POWER();
            }
        }
    }

    private static void setBaseDistance(float distance) {
        baseDistance = distance;
    }

    /**
     * When installedSafe is set the check runs and its result is ignored. Otherwise settings are
     * reset unless the package is debuggable or dirty, checked and hasMetaData are all true; for
     * example, a non-debuggable build with dirty true and checked false is reset.
     */
    private static void refreshSettings(Context context) {
        if (installedSafe) {
            verifyAppSignature(context);
        } else
        // Not debuggable and not fully verified: reset settings.
        if (!isDebuggable(context) && (!dirty || !checked || !hasMetaData)) {
            resetToDefaults();
        }
    }

    /**
     * Finds the declared field whose name equals entry.key. For a static field the object passed
     * to set is ignored, so passing the Field itself works. Missing fields, or fields reflection
     * refuses to write such as final ones, are logged and the field keeps its old value.
     */
    private static void setFieldValue(Object newValue, SettingEntry entry) {
        try {
            Field entryField = Settings.class.getDeclaredField(entry.key);
            entryField.set(entryField, newValue);

        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.q("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.q("") + entry.key));
            e.printStackTrace();
        }
    }

    private static void setApiKey(String value) {
        apiKey = value;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(Application.q(""), apiKey);
        ed.apply();
    }

    private static void setDebug(boolean flag) {
        debug = flag;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(Application.q(""), flag);
        ed.apply();
    }

    private static boolean getGpsEnabled() {
        return gpsEnabled;
    }

    private static String getClientName() {
        return clientName;
    }

    /**
     * Reports tracking only while busy is false; tracking must be non-null.
     */
    private static boolean isTracking() {
        return tracking && !busy;
    }

    /**
     * Returns one named meta-data string from the manifest. hasMetaData is set only when that
     * string exists, and an unknown package name gives null.
     */
    private static String readApiKeyMetadata(Context mContext) {
        // Read a meta-data string from the AndroidManifest
        try {
            PackageManager pm = mContext.getPackageManager();
            String packageName = mContext.getPackageName();
            android.content.pm.ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            Bundle aBundle = applicationInfo.metaData;
            String key = aBundle.getString(Application.q(""));
            if (key == null) { return null; }

            hasMetaData = true;
            return key;

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Each case returns its own input and the default returns status as well, so the result always
     * equals the argument; a null argument throws when the switch unboxes it.
     */
    private static Integer normalizeStatus(Integer status) {
        switch (status) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return status;
        }
    }

    private static void setKeyName(String name) {
        cachedKey = name;
    }

    private static void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(Application.q(""), enabled);
        ed.apply();
    }

    private static Float getLastDistance() {
        return lastDistance;
    }

    private static Integer getMaxAge() {
        return maxAge;
    }

    /**
     * Removes the characters matched by one pattern, splits on another, then maps five names,
     * matched case-insensitively, to DetectedActivity constants. Input order is kept and
     * duplicates are kept; unrecognised names are logged and dropped.
     */
    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> result = new ArrayList<>();

        String[] activities = value.replaceAll(Application.q(""), "").split(Application.q(""));
        List<String> list = Arrays.asList(activities);
        for (String activity : list) {
            if (activity.equalsIgnoreCase(Application.q(""))) {
                result.add(DetectedActivity.getIN_VEHICLE());
            } else if (activity.equalsIgnoreCase(Application.q(""))) {
                result.add(DetectedActivity.getON_BICYCLE());
            } else if (activity.equalsIgnoreCase(Application.q(""))) {
                result.add(DetectedActivity.getON_FOOT());
            } else if (activity.equalsIgnoreCase(Application.q(""))) {
                result.add(DetectedActivity.getRUNNING());
            } else if (activity.equalsIgnoreCase(Application.q(""))) {
                result.add(DetectedActivity.getWALKING());
            } else {
                TSLog.logger.warn(TSLog.error(Application.q("") + activity));
            }
        }
        return result;
    }

    /**
     * Determines if the package is debuggable.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        boolean debuggable = false;

        try {
            // Looks up a named static int constant of ApplicationInfo by reflection, and tests
            // that bit in the application's flags; the receiver given to getInt is ignored for a
            // static field.
            Field f = ApplicationInfo.class.getDeclaredField(Application.q(""));
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            int flag = f.getInt(f);
            if ((appinfo.flags & flag) != 0) {
                debuggable = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            /*debuggable variable will remain false*/
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        }
        return debuggable;
    }

    private static JSONObject getLocalConfig() {
        return localConfig;
    }

    private static boolean getEventEnabled() {
        return eventEnabled;
    }

    public static boolean checkPermissions(Context context) {
        return PlatformVerifier.isValid(context);
    }

    private static boolean isTrackingActive() {
        // lastActivityType is unboxed for the comparison with 0, so it must be set whenever
        // trackingEnabled is true.
        return trackingEnabled && (lastActivityType != 0);
    }

    private static Integer getErrorCount() {
        return errorCount;
    }

    public static void requestPermissions(Context context) {
        PlatformVerifier.verify(context);
    }

    private static JSONArray getCachedArray() {
        return cachedArray;
    }

    private static String getAppName() {
        return appName;
    }

    /**
     * Checks the manifest key against a digest of the package name.
     * Reports a failure when the key is missing or does not match.
     */
    private static boolean verifyAppSignature(Context context) {
        // Records debuggable for reportFailure before anything can fail, so a failure report sent
        // later in this call uses the current build state.
        debuggable = isDebuggable(context);
        String packageName = context.getPackageName();
        String testString = packageName + Application.q("") + Application.q("");
        String key = readApiKeyMetadata(context);

        String title;
        // With no meta-data key the report uses a fixed title and a fixed message in place of the
        // package name.
        if (key == null) {
            title = Application.q("");
            packageName = Application.q("");

        } else {

            MessageDigest md;
            try {
                md = MessageDigest.getInstance(Application.q(""));
            } catch (Exception e) {
                md = null;
            }

            if (md != null) {
                // Marked dirty as soon as a digest algorithm is available, before the comparison,
                // so dirty stays true even when the key does not match.
                markDirty();

                byte[] byteData;
                try {
                    md.update(testString.getBytes(Application.q("")));
                    byteData = md.digest();

                    // BigInteger(1, bytes) treats the digest as a positive number. The format
                    // string is built around byteData.length * 2, for example 64 for a 32-byte
                    // digest, so the width follows the digest size; the comparison then ignores
                    // case.
                    String digest = String.format(Application.q("") + byteData.length * 2 + Application.q(""), new BigInteger(1, byteData));

                    if (digest.equalsIgnoreCase(key)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.q("")));
                }
            }
            title = Application.q("");
        }

        // Every path except a matching digest reaches here, including a missing algorithm or an
        // encoding error, so the failure is always reported before false is returned.
        reportFailure(title, packageName);
        return false;
    }

    private static boolean getLocationEnabled() {
        return locationEnabled;
    }

    private static boolean getFirstRun() {
        return firstRun;
    }

    private static boolean getNetworkAvailable() {
        return networkAvailable;
    }

    private static long getLastFixTime() {
        return lastFixTime;
    }

    /**
     * Includes only keys already present in preferences, so entries never written are absent from
     * the result rather than shown with their defaults.
     */
    private static JSONObject buildJsonSettings() {
        JSONObject result = new JSONObject();
        for (int i=0;i<settingsList.size();i++){
            SettingEntry entry = settingsList.get(i);
            if (!prefs.contains(entry.key)) { continue; }
            Object value = readPreference(entry);
            // Going through toString keeps the short decimal form: 0.1f becomes 0.1 rather than
            // the 0.10000000149011612 a plain widening cast to double would give.
            if (entry.type == 2) { value = Double.valueOf(value.toString()); } // Ensure floats are written as doubles for JSON compatibility.
            try {
                result.put(entry.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.q("") + entry.key + Application.q("")), e);
            }
        }
        return result;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static Integer getLastAccuracy() {
        return lastAccuracy;
    }

    private static float getScaleFactor() {
        return scaleFactor;
    }

    private static Integer getPollInterval() {
        return pollInterval;
    }

    private static boolean getBusy() {
        return busy;
    }

    private static boolean getStarted() {
        return started;
    }

    private static boolean getHighAccuracy() {
        return highAccuracy;
    }

    private static boolean getBatteryLow() {
        return batteryLow;
    }

    private static boolean getAutoSync() {
        return autoSyncEnabled;
    }

    private static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    private static float getBaseDistance() {
        return baseDistance;
    }

    private static String getApiKey() {
        return apiKey;
    }

    private static float getScaleMultiplier() {
        return scaleMultiplier;
    }

    private static ArrayList<Integer> getTrackedActivityTypes() {
        return trackedActivityTypes;
    }

    private static boolean getSubscribed() {
        return subscribed;
    }

    private static String getKeyName() {
        return cachedKey;
    }

    private static boolean getDebug() {
        return debug;
    }

    private static void doNothing() {

    }

    private static JSONObject getCachedConfig() {
        return cachedConfig;
    }

    public static boolean isApplied() {
        return applied;
    }

    private static long getLastTimestampMs() {
        return lastTimestampMs;
    }

    private static boolean isDefaultApiKey() {
        // apiKey must be non-null; the comparison ignores case.
        return (apiKey.equalsIgnoreCase(Application.q("")));
    }

    private static void logSettings() {
        // If the JSON cannot be rendered, the header and footer are still logged with nothing
        // between them.
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.q("")));
        try {
            JSONObject settings = buildJsonSettings();
            sb.append(settings.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.q(""));

        TSLog.logger.info(sb.toString());
    }

    private static boolean getForeground() {
        return foreground;
    }

    private static boolean getStationary() {
        return stationary;
    }

    /**
    * Resets settings to their defaults, keeping stored values of entries marked to keep them.
    */
    private static void resetToDefaults() {
        SharedPreferences.Editor ed = prefs.edit();
        for (int i=0;i<settingsList.size();i++){
            SettingEntry entry = settingsList.get(i);
            // An entry is skipped only when its key is already stored and it is marked
            // keepExisting; entries not yet stored are always written, whether or not they are
            // marked. The default goes through the setter, the field and the editor in the same
            // order loadSettings uses, and one apply commits them all.
            if (!(prefs.contains(entry.key) && entry.keepExisting)) {
                Object result = invokeSetter(entry.defaultValue, entry);
                setFieldValue(result, entry);
                writePreference(entry.defaultValue, entry, ed);
            }
        }
        ed.apply();
    }

    private static boolean getPaused() {
        return paused;
    }

    /**
     * Set only from verifyAppSignature once a digest algorithm is available; refreshSettings needs
     * it set, together with checked and hasMetaData, to skip the reset.
     */
    private static void markDirty() {
        dirty = true;
    }

    private static boolean getMotionDetected() {
        return motionDetected;
    }

    private static boolean getStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean getSyncing() {
        return syncing;
    }
}
