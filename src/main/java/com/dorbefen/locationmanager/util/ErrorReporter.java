package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a licence error to the user. Runs on the main thread.
 */
public class ErrorReporter implements Runnable {
    private final Context context;
    private final String type;
    private final String message;

    public ErrorReporter(Context context, String type, String message) {
        this.context = context;
        this.type = type;
        this.message = message;
    }

    @Override
    public void run() {
        // A Toast needs a thread with a Looper, so this is run on the main thread; the message
        // shows as "type: message".
        Toast.makeText(context, type + ": " + message, Toast.LENGTH_LONG).show();
    }
}
