/*
 * Filters each message by level, writes it to logcat under one tag, and keeps it in a process-wide
 * list that is pruned by age each time a line is added. Callers build text with error, warn,
 * header and boxRow and pass it to the shared logger. uploadLog posts a time slice of the list
 * through BackgroundGeolocation.post, and destroy empties it. The list lives only in memory and is
 * guarded by its own monitor.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The library's log: each line goes to logcat and is kept, for {@link #maxHistory} days, where
 * {@link #uploadLog} and {@link #destroy} reach it.
 */
public class TSLog {
    public static final String TAG = "TSLocationManager";
    public static final Logger logger = new Logger();

    /**
     * Appended in call order, so the oldest entries sit at the front.
     */
    private static final List<Entry> history = new ArrayList<>();
    /**
     * 5 lets all four levels through; 0 silences them, logcat included.
     */
    private static int logLevel = 5;
    /**
     * Days an entry is kept; a change takes effect at the next logged line.
     */
    private static int maxHistory = 3;

    private static class Entry {
        /**
         * Set when the entry is made, which is the moment of the log call.
         */
        final long timestamp = System.currentTimeMillis();
        final String line;

        Entry(String line) {
            this.line = line;
        }
    }

    /** Logs at the four levels that {@link #setLogLevel} filters: 1 error to 4 debug. */
    public static class Logger {
        public void error(String message) {
            log(1, Log.ERROR, message, null);
        }

        public void error(String message, Throwable t) {
            log(1, Log.ERROR, message, t);
        }

        public void warn(String message) {
            log(2, Log.WARN, message, null);
        }

        public void info(String message) {
            log(3, Log.INFO, message, null);
        }

        public void debug(String message) {
            log(4, Log.DEBUG, message, null);
        }

        public void debug(String message, Throwable t) {
            log(4, Log.DEBUG, message, t);
        }

        private void log(int level, int priority, String message, Throwable t) {
            // A level past the limit is dropped before both logcat and history.
            if (level > logLevel) {
                return;
            }
            String line = (t == null) ? message : message + '\n' + Log.getStackTraceString(t);
            Log.println(priority, TAG, line);
            // Example: with maxHistory 3, entries older than now minus 259,200,000 ms are dropped.
            long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxHistory);
            synchronized (history) {
                // Stops at the first entry still in the window; pruning happens only here, so old
                // entries stay until a new line is logged.
                while (!history.isEmpty() && history.get(0).timestamp < oldest) {
                    history.remove(0);
                }
                history.add(new Entry(line));
            }
        }
    }

    public static String error(String message) {
        // Only builds text; callers pass it to a logger method, as in
        // logger.error(TSLog.error(...)).
        return "ERROR " + message;
    }

    public static String warn(String message) {
        return "WARNING " + message;
    }

    public static String header(String title) {
        return "\n+----------\n| " + title + "\n+----------\n";
    }

    public static String boxRow(String text) {
        return "| " + text + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    /** Posts the kept lines that the query selects to the url, as plain text. */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        StringBuilder body = new StringBuilder();
        // Copies matching lines under the lock, then posts outside it, so logging is not held up
        // by the network.
        synchronized (history) {
            for (Entry entry : history) {
                // Example: the default SQLQuery bounds, 0 and Long.MAX_VALUE, select every kept
                // line.
                if (entry.timestamp >= query.start && entry.timestamp <= query.end) {
                    body.append(entry.line).append('\n');
                }
            }
        }
        try {
            // Runs on the calling thread; a 2xx status is success, and the -1 given for a response
            // that is not valid HTTP counts as failure.
            int status = BackgroundGeolocation.post(url, body.toString(), "text/plain");
            if (status / 100 == 2) {
                callback.onSuccess();
            } else {
                callback.onFailure("HTTP " + status);
            }
        } catch (IOException e) {
            callback.onFailure(e.toString());
        }
    }

    public static void destroy() {
        synchronized (history) {
            // Clears only the kept list; lines already in logcat remain.
            history.clear();
        }
    }
}
