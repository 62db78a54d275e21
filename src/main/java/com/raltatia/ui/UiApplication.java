package com.raltatia.ui;

import android.app.Application;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

/**
 * The app's start: sets up the cast manager for the receiver named in the resources, so that the
 * screens can hand playback off to a cast device.
 */
public class UiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        VideoCastManager.initialize(this, getString(R.string.cast_app_id));
    }
}
