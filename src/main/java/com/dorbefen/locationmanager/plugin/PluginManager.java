/*
 * Decides whether a plugin feature is enabled by comparing a digest stored in the app's manifest
 * meta-data with one computed from the package name, and runs registered plugin classes through
 * reflection. initialize reads the event number stored in TSConfig, maps it to a meta-data key and
 * calls loadPlugin, which asks verifyDigest first with the full package name and then with one
 * trailing segment removed. A debuggable build counts as loaded even when no digest matches. The
 * loaded and debuggable flags live on the single instance from getInstance, so once loading
 * succeeds it stays true for the life of the process.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager {

    public static final int pluginEventId = 1;

    private static final String keyOne = Application.q("");
    private static final String keyTwo = Application.q("");
    private static final String keyThree = Application.q("");

    /**
     * Event numbers mapped to the class names that runPluginsFromConfig loads; only pluginEventId
     * is registered.
     */
    private static final Map<Integer, String> pluginClassNames = new HashMap<>();
    private static PluginManager instance;

    static {
        pluginClassNames.put(pluginEventId, Application.q(""));
    }

    /**
     * Last package-name segments that loadPlugin may drop before retrying the digest check.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
        Application.q(""),
        Application.q(""),
        Application.q(""),
        Application.q(""),
        Application.q(""),
        Application.q(""),
        Application.q("")
    );

    /**
     * Never reset, so after one success every later initialize call returns at once; a false
     * result is not cached and is recomputed on the next call.
     */
    private Boolean loaded = false;
    /**
     * Null until isDebuggable first runs; the result is kept after that, even when the flag lookup
     * failed and gave false.
     */
    private Boolean debuggable = null;

    /**
     * The unsynchronized check is repeated inside the synchronized createInstance, so concurrent
     * first calls still share one instance.
     */
    public static PluginManager getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Yields null when the package is not found, when there is no meta-data bundle, or when the
     * key is absent.
     */
    private String getMetaDataString(Context context, String key) {
        String value;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            if (metaData == null) {
                return null;
            }
            value = metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return (value == null) ? null : value;
    }

    /**
     * Puts the delimiter only between parts, so ["a","b","c"] with "-" gives "a-b-c" and an empty
     * list gives "".
     */
    private static String join(List<String> parts, String delimiter) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String part : parts) {
            if (first) {
                first = false;
            } else {
                builder.append(delimiter);
            }
            builder.append(part);
        }
        return builder.toString();
    }

    private void logError(String logKey, String appId) {
        TSLog.logger.error(TSLog.error(logKey + Application.q("") + appId));
    }

    /**
     * Hashes the key name and appId joined with fixed strings, renders the hash as a number whose
     * width is twice the byte count (32 bytes give width 64), and compares it case-insensitively;
     * any exception gives false.
     */
    private boolean verifyDigest(String appId, String keyName, String receivedDigest) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(Application.q(""));
        } catch (Exception e) {
            logError(Application.q("") + keyName, appId);
            return false;
        }

        try {
            // The concatenation order must match the one used to produce the stored digest, or no
            // appId will ever match.
            byte[] digestBytes = digest.digest((keyName + Application.q("") + appId + Application.q("") + Application.q("")).getBytes(Application.q("")));
            String actualDigest = String.format(Application.q("") + (digestBytes.length * 2) + Application.q(""), new BigInteger(1, digestBytes));

            if (actualDigest.equalsIgnoreCase(receivedDigest)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.q("")));
        }

        return false;
    }

    private static synchronized PluginManager createInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private void runPluginEntry(Context context, String className) {
        try {
            Class clazz = Class.forName(className);
            Method loadMethod = clazz.getMethod(Application.q(""), new Class[]{Context.class});
            Method onPluginEventMethod = clazz.getMethod(Application.q(""));
            onPluginEventMethod.invoke(loadMethod.invoke(clazz, context));
        } catch (ClassNotFoundException e) {
            Log.e(Application.q(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.q(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.q(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.q(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.q(""), e.toString());
        }
    }

    private boolean isDebuggable(Context context) {
        if (this.debuggable != null) {
            return this.debuggable;
        }

        String packageName = context.getPackageName();
        boolean isDebuggable = false;
        try {
            // Reads a static int constant of ApplicationInfo by reflection and tests that bit in
            // the app's flags.
            Field debugField = ApplicationInfo.class.getDeclaredField(Application.q(""));
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            isDebuggable = (flags & debugField.getInt(debugField)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // keep false
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }

        this.debuggable = isDebuggable;
        return this.debuggable;
    }

    /**
     * Checks the manifest meta-data digest for the given key against the package name,
     * also trying the package name without a known trailing suffix.
     */
    private boolean loadPlugin(Context context, String keyName) {
        String appId = context.getPackageName();
        String digest = getMetaDataString(context, keyName);
        // With no meta-data value there is nothing to hash, so the check fails at once.
        if (digest == null) {
            logError(Application.q("") + keyName, Application.q("") + keyName + Application.q(""));
            return false;
        }

        try {
            if (verifyDigest(appId, keyName, digest)) return true;

            // split takes a regular expression; the last segment decides whether a second attempt
            // is made.
            String[] parts = appId.split(Application.q(""));
            String lastPart = parts[parts.length - 1];

            if (knownSuffixes.contains(lastPart)) {
                // Rebuilds the id without its last segment, e.g. ["a","b","x"] with "x" listed
                // becomes "a"+delimiter+"b"; the error log below then reports this shortened id.
                appId = join(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.q(""));
                if (verifyDigest(appId, keyName, digest)) return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.q("")));
        }

        logError(Application.q("") + keyName, appId);
        return false;
    }

    /**
     * Any other event number is ignored.
     */
    public void onPluginEvent(Context context, int event) {
        if (event == PluginManager.pluginEventId) {
            TSConfig.getInstance(context).setPluginForEvent(PluginManager.pluginEventId, Application.q(""));
            initialize(context);
        }
    }

    public void runPluginsFromConfig(Context context, JSONObject plugins) {
        Iterator<String> iterator = plugins.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();

            try {
                // A value that is not an int throws, is logged, and the loop continues with the
                // next key.
                int event = plugins.getInt(key);
                String className = pluginClassNames.get(event);
                runPluginEntry(context, className);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean initialize(Context context) {
        if (loaded) return loaded;

        // Only a value equal to pluginEventId selects a key; other positive values leave keyName
        // null and skip the digest check.
        int configState = TSConfig.getInstance(context).getPluginForEvent(Application.q(""));
        if (configState > 0) {
            String keyName = null;
            switch (configState) {
                case pluginEventId:
                    keyName = Application.q("");
                    break;
            }

            if (keyName != null) {
                loaded = loadPlugin(context, keyName);
            }
        }

        // A debuggable build is treated as loaded, and since loaded is never reset this also holds
        // for later calls.
        if (!loaded && isDebuggable(context)) {
            loaded = true;
        }

        return loaded;
    }
}
