package com.raltatia.ui.notify;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Tells the backend which device this is: its ANDROID_ID and its name.
 */
public class DeviceNotifier {
    private final String deviceId;
    private final String deviceName;

    DeviceNotifier(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceName = Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
