package com.dorbefen.xms.g.location;

/**
 * A geofence as the location platform reports it in a {@link GeofencingEvent}.
 */
public class Geofence {
    private final String requestId;

    public Geofence(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Transition codes are powers of two (1, 2, 4), so several can be ORed into one mask;
     * GeofencingEvent reads one of them as an int.
     */
    public static int getGEOFENCE_TRANSITION_ENTER() {
        return 1;
    }

    public static int getGEOFENCE_TRANSITION_EXIT() {
        return 2;
    }

    public static int getGEOFENCE_TRANSITION_DWELL() {
        return 4;
    }

    public String getRequestId() {
        return requestId;
    }
}
