/*
 * Keeps one process-wide instance, set in onCreate, which BleManager uses as the context for its
 * GATT connection; getInstance returns null until the application has been created. The voice
 * setting starts enabled.
 */
package com.app.ew002.application;

import android.app.Application;

/** Holds the state the screens share: the left voice assistant setting and the link state. */
public class Ew002Application extends Application {
    private static Ew002Application instance;

    private boolean leftVoiceEnabled = true;
    private boolean connected;

    public static Ew002Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public boolean isLeftVoiceEnabled() {
        return leftVoiceEnabled;
    }

    public void setLeftVoiceEnabled(boolean leftVoiceEnabled) {
        this.leftVoiceEnabled = leftVoiceEnabled;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
