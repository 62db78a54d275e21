/*
 * Lazily creates one process-wide instance holding a DeviceNotifier, so the device id and name are
 * read only once.
 */
package com.raltatia.ui.notify;

import android.content.Context;

/**
 * Keeps the device's notifier for the playback screens.
 */
public class PlaybackTimer {
    private static PlaybackTimer instance;

    private final DeviceNotifier deviceNotifier;

    private PlaybackTimer(Context context) {
        deviceNotifier = new DeviceNotifier(context);
    }

    public static synchronized PlaybackTimer getInstance(Context context) {
        if (instance == null) {
            // Passing the application context keeps the singleton from holding on to a screen.
            instance = new PlaybackTimer(context.getApplicationContext());
        }
        return instance;
    }

    public DeviceNotifier getDeviceNotifier() {
        return deviceNotifier;
    }
}
