// Stand-in for the ad service's settings: ads are not rebuilt here, so no ad network is asked and
// the settings come back on the main looper as soon as they are asked for.
package com.raltatia.ui.backend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The ad settings a video with ads waits for.
 */
public class Ads {
    private static Ads instance;

    public interface OnAdsSettingsAvailable {
        void onAdsSettingsAvailable(Ads settings);
    }

    public static synchronized Ads getInstance(Context context) {
        if (instance == null) {
            instance = new Ads();
        }
        return instance;
    }

    public void getSettings(OnAdsSettingsAvailable callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdsSettingsAvailable(this));
    }
}
