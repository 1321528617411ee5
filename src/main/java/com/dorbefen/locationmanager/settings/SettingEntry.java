package com.dorbefen.locationmanager.settings;

/**
 * One setting that {@link Settings} reads, stores and applies.
 * type: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
 */
public class SettingEntry {
    /**
     * One of the type codes above; defaultValue holds a value of that class, e.g. a Float for 2.
     */
    public int type;
    public String key;
    public Object defaultValue;
    /** The Settings method that applies a new value, or null. */
    public String setterName;
    public boolean readOnly;
    /** The least value, or null. */
    public Object bound;
    /** Whether a stored value survives a reset to defaults. */
    public boolean keepExisting;
}
