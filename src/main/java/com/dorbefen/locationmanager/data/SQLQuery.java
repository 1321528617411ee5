package com.dorbefen.locationmanager.data;

/**
 * A selection of log lines by time (ms since the epoch, both ends included).
 */
public class SQLQuery {
    public long start = 0;
    /**
     * The defaults select every line, from the epoch to Long.MAX_VALUE.
     */
    public long end = Long.MAX_VALUE;

    public static SQLQuery create() {
        return new SQLQuery();
    }
}
