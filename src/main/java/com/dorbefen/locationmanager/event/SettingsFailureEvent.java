package com.dorbefen.locationmanager.event;

/**
 * A settings check that failed, with its title and message.
 */
public class SettingsFailureEvent {
    public final String title;
    public final String message;

    /**
     * Carries text only; no cause or code is kept.
     */
    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
