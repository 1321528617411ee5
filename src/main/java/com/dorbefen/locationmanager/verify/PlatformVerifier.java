/*
 * Decides whether the host app holds a valid key for this library, and lets callers ask which
 * location platform is present. isValid runs verifyInstallation at most once per successful check
 * and caches the result in static flags. verifyInstallation picks a platform by testing for known
 * classes, reads the key from the app's manifest meta-data, and compares it with a hex digest of
 * the platform and package name, retrying with a shortened package name. Each failure is logged as
 * a boxed error and an ErrorReporter is posted to the main thread. A debuggable app always passes
 * isValid.
 */
package com.dorbefen.locationmanager.verify;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReporter;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.utils.GlobalEnvSetting;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Detects the installed location platform and checks the key from the app's manifest meta-data
 * against a digest of the platform and package name.
 */
public class PlatformVerifier {
    private static final String firstText =
            Application.decode("");
    private static final String secondText =
            Application.decode("");
    private static final String thirdText =
            Application.decode("");
    private static final String fourthText =
            Application.decode("");
    private static final String fifthText =
            Application.decode("");
    private static final String sixthText =
            Application.decode("");
    private static final String seventhText =
            Application.decode("");
    private static final String eighthText =
            Application.decode("");
    private static final String ninthText =
            Application.decode("");
    private static final String tenthText =
            Application.decode("");
    private static final String eleventhText =
            Application.decode("");
    private static final String twelfthText =
            Application.decode("");
    private static final String thirteenthText =
            Application.decode("");
    private static final String fourteenthText =
            Application.decode("");
    private static final String fifteenthText =
            Application.decode("");
    private static final String sixteenthText =
            Application.decode("");
    private static final String seventeenthText =
            Application.decode("");
    private static final String eighteenthText =
            Application.decode("");
    private static final String nineteenthText =
            Application.decode("");
    private static final String twentiethText =
            Application.decode("");
    private static final String twentyFirstText =
            Application.decode("");
    private static final String twentySecondText =
            Application.decode("");
    private static final String twentyThirdText =
            Application.decode("");
    private static Handler mainHandler;
    /**
     * Last package-name segments that trigger a second verification attempt with that segment
     * removed.
     */
    private final static List<String> suffixes =
            Arrays.asList(
                    Application.decode(""),
                    Application.decode(""),
                    Application.decode(""),
                    Application.decode(""),
                    Application.decode(""),
                    Application.decode(""),
                    Application.decode("")
            );
    /**
     * Set by markInitialized before the key is checked, and cleared again on failure unless the
     * app is debuggable, so a failed check is retried on the next isValid call.
     */
    private static boolean initialized = false;
    /**
     * Set once a meta-data key is found and never cleared; isValid needs it in addition to a
     * cached success.
     */
    private static boolean metaDataFound = false;
    /**
     * Result of the last verifyInstallation run; only meaningful while initialized is true.
     */
    private static boolean resultCached = false;

    /**
     * Probes platforms in the same order as the fallback chain in verifyInstallation, but without
     * checking GlobalEnvSetting.isHms() first, so the two can name different platforms on the same
     * device.
     */
    public static String getPlatform() {
        String platform;
        if (hasPrimaryPlatform()) {
            platform = Application.decode("");
        } else if (hasAltPlatform()) {
            platform = Application.decode("");
        } else if (hasThirdPlatform()) {
            platform = Application.decode("");
        } else if (hasFourthPlatform()) {
            platform = Application.decode("");
        } else if (hasFifthPlatform()) {
            platform = Application.decode("");
        } else {
            platform = Application.decode("");
        }
        return platform;
    }

    /**
     * Returns the key string, or null when the app has no meta-data, no known key is present, or
     * the package cannot be found.
     */
    private static String readMetaData(Context context) {
        String value = null;
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }
            String platform;
            // The meta-data key name depends on GlobalEnvSetting; under isGms two names are tried
            // in order and the first present wins.
            if (GlobalEnvSetting.isGms()) {
                if (metaData.containsKey(Application.decode(""))) {
                    platform = Application.decode("");
                } else if (metaData.containsKey(Application.decode(""))) {
                    platform = Application.decode("");
                } else {
                    platform = null;
                }
            } else if (GlobalEnvSetting.isHms()) {
                if (metaData.containsKey(Application.decode(""))) {
                    platform = Application.decode("");
                } else {
                    platform = null;
                }
            } else {
                platform = null;
            }
            if (platform == null) {
                return null;
            }

            // getString returns null if the entry holds a non-string value, which leaves
            // metaDataFound false.
            value = metaData.getString(platform);
            if (value != null) {
                metaDataFound = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            String errMsg = e.getMessage();
            reportError(context, Application.decode(""), errMsg);
        }
        return value;
    }

    /**
     * Joins items with the delimiter between them; an empty list gives an empty string and a
     * single item is returned without any delimiter.
     */
    private static String join(List<String> list, String delimiter) {
        StringBuilder str = new StringBuilder();
        boolean first = true;
        for (String item : list) {
            if (first) {
                first = false;
            } else {
                str.append(delimiter);
            }
            str.append(item);
        }
        return str.toString();
    }

    /**
     * Writes one framed error block to the Android log, then posts an ErrorReporter to the
     * main-thread handler so the report runs on the main looper whatever thread called this.
     */
    private static void reportError(Context context, String type, String message) {
        StringBuffer buf = new StringBuffer();

        String packageName = context.getPackageName();
        String err = type + Application.decode("") + packageName;

        buf.append(TSLog.header(err));
        buf.append(TSLog.boxRow(message));

        // Debuggable apps get one extra row in the logged box.
        if (isDebuggable(context)) {
            buf.append(TSLog.boxRow(Application.decode("")));
        }

        buf.append(Application.decode(""));
        Log.e(Application.decode(""), buf.toString());

        Handler handler = getHandler();
        handler.post(new ErrorReporter(context, type, message));
    }

    /**
     * Class.forName also initializes the class; only ClassNotFoundException is turned into false.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds a string from the platform, package name and fixed text, digests it, and compares the
     * hex form with the key ignoring case; returns false if the digest cannot be computed.
     */
    private static boolean verifySignature(String packageName, String platform, String signature) {
        String pkg = platform + Application.decode("") + packageName + Application.decode("") + Application.decode("");
        byte[] pkgDigest = computeDigest(pkg);
        if (pkgDigest != null) {
            // BigInteger with signum 1 treats the bytes as unsigned, and the width in the format
            // string is twice the byte count so leading zero bytes are kept; a 32-byte digest
            // gives a 64-character string.
            String pkgDigestHex = String.format(Application.decode("") + (pkgDigest.length * 2) + Application.decode(""), new BigInteger(1, pkgDigest));
            return pkgDigestHex.equalsIgnoreCase(signature);
        }
        return false;
    }

    /**
     * Creates the main-looper handler on first use and reuses it afterwards.
     */
    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Reads the ApplicationInfo flags and tests them against a flag constant read by reflection.
     */
    private static boolean isDebuggable(Context context) {
        int flags;

        String packageName = context.getPackageName();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, 0);

            try {
                // The flag mask comes from a static field of ApplicationInfo, so the argument
                // passed to getInt is ignored.
                Field mField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                int debugValue = mField.getInt(mField);
                flags = applicationInfo.flags;
                return (flags & debugValue) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        // Any lookup failure counts as not debuggable.
        return false;
    }

    /**
     * Loads a class and two of its methods by reflection: a static factory taking a String and an
     * instance method taking bytes; the factory's result receives the encoded input. Every failure
     * is logged and yields null.
     */
    private static byte[] computeDigest(String data) {
        try {
            Class<?> ms = Class.forName(Application.decode(""));
            Method getMs = ms.getMethod(Application.decode(""), String.class);
            Method digest = ms.getMethod(Application.decode(""), byte[].class);
            Object encoder = getMs.invoke(ms, Application.decode(""));
            return (byte[]) digest.invoke(encoder, new Object[]{data.getBytes(Application.decode(""))});
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

    private static boolean hasAltPlatform() {
        return classExists(Application.decode(""));
    }

    /**
     * Verification runs only while initialized is false; a debuggable app returns true regardless
     * of the cached result.
     */
    public static boolean isValid(Context app) {
        if (!initialized) {
            resultCached = verifyInstallation(app);
        }
        return (isDebuggable(app) || (initialized && resultCached && metaDataFound));
    }

    /**
     * Runs the check for its side effects, logging and error reporting, and discards the result.
     */
    public static void verify(Context app) {
        isValid(app);
    }

    private static boolean hasThirdPlatform() {
        return classExists(Application.decode(""))
                ||
                classExists(Application.decode(""));
    }

    private static boolean hasPrimaryPlatform() {
        return classExists(Application.decode("")) ||
                classExists(Application.decode(""));
    }

    /**
     * Chooses a platform name and numeric ID, reads the key, and tries to match it against the
     * full package name and then the suffix-stripped one; returns true on the first match.
     */
    private static boolean verifyInstallation(Context context) {
        String platform;
        int platformID;

        // GMS or HMS?
        if (GlobalEnvSetting.isHms() ) {
            platform = Application.decode("");
            // The ID is only written to the debug log.
            platformID = 4;
        } else {
            if (hasPrimaryPlatform()) {
                platform = Application.decode("");
                platformID = 3;
            } else if (hasAltPlatform()) {
                platform = Application.decode("");
                platformID = 4;
            } else if (hasThirdPlatform()) {
                platform = Application.decode("");
                platformID = 1;
            } else if (hasFourthPlatform()) {
                platform = Application.decode("");
                platformID = 2;
            }  else if (hasFifthPlatform()) {
                platform = Application.decode("");
                platformID = -1;
            }  else {
                platform = Application.decode("");
                platformID = -2;
            }
        }

        TSLog.logger.debug(Application.decode("") + platformID);

        String packageName = context.getPackageName();
        String metaDataSignature = readMetaData(context);
        boolean isDebuggable = isDebuggable(context);

        // Marked before any outcome so that a debuggable app stays initialized even after a
        // failure and is not verified again.
        markInitialized();

        if (metaDataSignature == null) {
            // The message's placeholder is replaced with one of two texts chosen by
            // GlobalEnvSetting.isHms().
            String errMsg = Application.decode("")
                    .replace(Application.decode(""), GlobalEnvSetting.isHms() ? Application.decode("") : Application.decode(""));

            reportError(context, Application.decode(""), errMsg);
            // Leave un-initialized with debug flag
            if (!isDebuggable) {
                initialized = false;
            }
            return false;
        }

        try {
            if (verifySignature(packageName, platform, metaDataSignature)) {
                return true;
            }

            // Try again without the last package segment when it is one of the known suffixes.
            List<String> components = Arrays.asList(packageName.split(Application.decode("")));
            String tail = components.get(components.size() - 1);
            if (suffixes.contains(tail)) {
                List<String> segments = components.subList(0, components.size() - 1);
                String strippedPackage = join(segments, Application.decode(""));
                if (verifySignature(strippedPackage, platform, metaDataSignature)) {
                    return true;
                }
            }
        } catch (Exception e) {
            String message = TSLog.error(Application.decode("") + e.getMessage());
            Log.e(Application.decode(""), message);
        }

        String errMsg = Application.decode("") + metaDataSignature;

        reportError(context, Application.decode(""), errMsg);

        // Leave uninitialized in debug mode.
        if (!isDebuggable) {
            initialized = false;
        }
        return false;
    }

    private static boolean hasFifthPlatform() {
        return classExists(Application.decode(""));
    }

    private static boolean hasFourthPlatform() {
        return classExists(Application.decode(""))
                ||
                classExists(Application.decode(""));

    }

    /**
     * Sets the flag that stops isValid from running verifyInstallation again.
     */
    private static void markInitialized() {
        initialized = true;
    }
}
