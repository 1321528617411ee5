/*
 * Parses JSON commands into a static queue and runs them one at a time, each on the
 * BackgroundGeolocation thread pool. enqueue adds commands under the queue's lock and starts
 * draining only if isProcessing was false. runNextCommand takes the head, and executeAsync hands
 * it to the pool, where run dispatches on the action name. Each handler ends by calling its
 * ResultCallback once, and both callback paths call drainQueue to start the next command. When the
 * queue is empty, isProcessing is cleared, so the next enqueue starts draining again.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of commands, each given as a JSON array of an action name and an optional argument,
 * executed one after another on the BackgroundGeolocation thread pool.
 */
public class ActionCommand implements Runnable {
    public static final String TAG = Application.q("");

    private static final String NAME = Application.q("");

    /**
     * Shared by every caller and guarded by synchronizing on the list itself, both when adding in
     * enqueue and when removing in runNextCommand.
     */
    private static final List<ActionCommand> pendingCommands = new ArrayList<>();
    /**
     * True from the moment enqueue wins the compare-and-set until runNextCommand finds the queue
     * empty, so only one command is in flight at a time.
     */
    private static final AtomicBoolean isProcessing = new AtomicBoolean(false);

    /**
     * Weak, so a queued or running command does not keep the Context alive; getContext reports a
     * collected Context as a CommandException.
     */
    private WeakReference<Context> contextRef;
    /**
     * Set per execution in executeAsync; every handler must end by calling exactly one of its
     * methods, or the queue never advances.
     */
    private ResultCallback callback;
    private final String action;
    /**
     * Raw second element of the command array, or null when absent; removeGeofences replaces null
     * with an empty array.
     */
    private Object argument = null;

    static class CommandException extends Exception {
        private final String message;

        CommandException(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.q("") + message;
        }
    }

    interface ResultCallback {
        void onSuccess();
        void onError(CommandException ex);
    }

    /**
     * Both fields are written before the pool is given this Runnable, so run sees them on the
     * worker thread.
     */
    private void executeAsync(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback   = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Element 0 becomes the action and element 1 the argument, kept as the parsed JSON type; any
     * elements beyond index 1 are ignored. A missing element 0 becomes a CommandException.
     */
    private ActionCommand(JSONArray json) throws CommandException {
        try {
            action = json.getString(0);
            if (json.length() > 1) {
                argument = json.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.q(""));
        }
    }

    private Context getContext() throws CommandException {
        Context ctx = contextRef.get();
        if (ctx == null) {
            throw new CommandException(Application.q(""));
        }
        return ctx;
    }

    /**
     * The context is used only when this call starts the queue; commands added while a drain is
     * running run with the context that started it.
     */
    public static void enqueue(final Context context, JSONArray commands) {
        // Accepts either a single command or an array of commands.
        synchronized (pendingCommands) {
            try {
                // The type of the first element decides the form: [["x",1],["y"]] is two commands,
                // while ["x",1] is one. An empty array throws here, is logged, and nothing is
                // added.
                if (commands.get(0).getClass() == JSONArray.class) {
                    final int len = commands.length();
                    for (int j=0;j<len;j++) {
                        // A non-array entry throws JSONException and abandons the rest of the
                        // batch, but commands already added stay queued. A malformed command is
                        // only logged and skipped by enqueueCommand.
                        enqueueCommand(commands.getJSONArray(j));
                    }
                } else {
                    enqueueCommand(commands);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.q("") + e.getMessage()));
            }
        }
        // Fire up the queue if not already running.
        if (isProcessing.compareAndSet(false, true)) {
            runNextCommand(context);
        }
    }

    static void drainQueue(Context context) {
        runNextCommand(context);
    }

    /**
     * Removing the head and clearing isProcessing happen under the same lock as enqueue's add. A
     * command added concurrently is either seen here or finds isProcessing false and starts a new
     * drain.
     */
    private static void runNextCommand(final Context context) {
        synchronized (pendingCommands) {
            if (pendingCommands.isEmpty()) {
                isProcessing.set(false);
                return;
            }
            ActionCommand command = pendingCommands.remove(0);
            // Errors are logged and the queue continues, so one failing command never blocks those
            // after it.
            command.executeAsync(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    drainQueue(context);
                }
                @Override
                public void onError(CommandException ex) {
                    TSLog.logger.error(TSLog.error(ex.toString() + Application.q("")), ex);
                    drainQueue(context);
                }
            });
        }
    }

    /**
     * Callers must hold the pendingCommands lock, as enqueue does.
     */
    private static void enqueueCommand(JSONArray json) {
        try {
            ActionCommand command = new ActionCommand(json);
            pendingCommands.add(command);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    @Override
    public void run() {
        // Action names are compared case-insensitively, so the letter case of the sent name does
        // not matter.
        TSLog.logger.info(Application.q("") + action + Application.q("") + argument + Application.q(""));
        try {
            if (action.equalsIgnoreCase(Application.q(""))) {
                stop();
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                setTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                setTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                startSchedule();
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                stopSchedule();
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.q(""))) {
                destroyLog();
            } else {
                // An unrecognised action is reported through the callback, so the queue still
                // moves on.
                callback.onError(new CommandException(Application.q("")+ action));
            }
        } catch (CommandException e) {
            callback.onError(e);
        }
    }

    /**
     * Only keys present in the JSON are passed to the builder; missing ones keep the builder's
     * defaults. build() throws TSGeofence.Exception when the result is rejected.
     */
    private static TSGeofence buildGeofence(JSONObject json) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (json.has(Application.q(""))) {
            builder.setIdentifier(json.getString(Application.q("")));
        }
        if (json.has(Application.q(""))) {
            builder.setLatitude(json.getDouble(Application.q("")));
        }
        if (json.has(Application.q(""))) {
            builder.setLongitude(json.getDouble(Application.q("")));
        }
        if (json.has(Application.q(""))) {
            builder.setRadius((float) json.getDouble(Application.q("")));
        }
        if (json.has(Application.q(""))) {
            // The flag values are cast directly, so they must be JSON booleans, and the delay must
            // parse as an Integer.
            builder.setNotifyOnEntry((Boolean)json.get(Application.q("")));
        }
        if (json.has(Application.q(""))) {
            builder.setNotifyOnExit((Boolean)json.get(Application.q("")));
        }
        if (json.has(Application.q(""))) {
            builder.setNotifyOnDwell((Boolean)json.get(Application.q("")));
        }
        if (json.has(Application.q(""))) {
            builder.setLoiteringDelay((Integer)json.get(Application.q("")));
        }

        if (json.has(Application.q(""))) {
            builder.setExtras(json.getJSONObject(Application.q("")));
        }
        return builder.build();
    }

    /**
     * The String argument is used as the upload URL, paired with a freshly created SQLQuery.
     */
    private void uploadLog() throws CommandException {
        checkArgumentType(String.class);
        String url = String.valueOf(argument);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void stop() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Completes synchronously, so success is reported as soon as the call returns.
     */
    private void startSchedule() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).startSchedule();
        callback.onSuccess();
    }

    private void stopSchedule() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stopSchedule();
        callback.onSuccess();
    }

    private void changePace() throws CommandException {
        // The check is exact, so 1 or "true" is rejected; only a JSON boolean passes.
        checkArgumentType(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean) argument;
        // If the stored moving state already matches, no change is requested and success is
        // reported at once.
        if (config.getIsMoving() != isMoving) {
            // A failed pace change does not stop the queue.
            bgGeo.changePace(isMoving, new TSCallback() {
                @Override public void onSuccess() { callback.onSuccess(); }
                @Override public void onFailure(String error) { callback.onSuccess(); }
            });
        } else {
            callback.onSuccess();
        }
    }

    private void updateConfig() throws CommandException {
        // The JSON object is applied to the shared TSConfig synchronously, then success is
        // reported.
        checkArgumentType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(getContext());
        config.updateWithJSONObject((JSONObject) argument);
        callback.onSuccess();
    }

    private void addGeofence() throws CommandException {
        checkArgumentType(JSONObject.class);
        try {
            BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getContext());
            TSGeofence geofence = buildGeofence((JSONObject) argument);
            bgGeo.addGeofence(geofence);
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    /**
     * Every entry is built before anything is registered, so it is all or nothing: with three
     * entries where the second fails, none are added.
     */
    private void addGeofences() throws CommandException {
        checkArgumentType(JSONArray.class);
        JSONArray json = (JSONArray) argument;
        List<TSGeofence> geofences = new ArrayList<>();
        for (int i=0;i<json.length();i++) {
            try {
                TSGeofence geofence = buildGeofence(json.getJSONObject(i));
                geofences.add(geofence);
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void removeGeofence() throws CommandException {
        checkArgumentType(String.class);
        Context context = getContext();
        String identifier = String.valueOf(argument);
        // Both outcomes are reported as success, so a failed removal does not show up as an error
        // in the queue.
        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override public void onSuccess() { callback.onSuccess(); }
            @Override public void onFailure(String error) { callback.onSuccess(); }
        });
    }

    private void removeGeofences() throws CommandException {
        // No argument means an empty list of identifiers.
        if (argument == null) {
            argument = new JSONArray();
        }
        checkArgumentType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray json = (JSONArray) argument;
            int l = json.length();
            for (int i = 0; i < l; i++) {
                // Each element is turned into a string, so a numeric identifier 5 becomes "5".
                identifiers.add(json.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }

        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override public void onSuccess() { callback.onSuccess(); }
            // As with a single removal, failure is reported as success.
            @Override public void onFailure(String error) { callback.onSuccess(); }
        });
    }

    /**
     * Mode values come from run: 1 and 0 for the two tracking-mode actions.
     */
    private void setTrackingMode(int mode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        // Both values are read before setTrackingMode writes the new mode; afterwards the
        // comparison would always find them equal.
        boolean enabled = config.getEnabled();
        boolean modeChanged = config.getTrackingMode() != mode;
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) { callback.onSuccess(); }
            @Override public void onError(Integer errorCode) { callback.onError(new CommandException(errorCode.toString())); }
        };
        config.setTrackingMode(mode);
        // For example, enabled with stored mode 1 and request 0 switches modes in place; if
        // tracking is disabled or the mode is unchanged, the service is started instead.
        if (modeChanged && enabled) {
            TrackingService.changeTrackingMode(context, mode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override public void onSuccess() { callback.onSuccess(); }
            @Override public void onFailure(String error) { callback.onError(new CommandException(error)); }
        });
    }

    /**
     * Compares exact runtime classes, so subclasses do not match. A missing argument and a wrong
     * type produce different messages, and the second names the actual class.
     */
    private void checkArgumentType(Class<?> clazz) throws CommandException {
        if (argument == null) {
            throw new CommandException(action + Application.q("") + clazz + Application.q(""));
        } else if (argument.getClass() != clazz) {
            throw new CommandException(action + Application.q("") + clazz + Application.q("") + argument.getClass().toString());
        }
    }
}
