// Stand-in for the cast companion library, which the registry does not serve: a consumer of the cast device's events, with empty callbacks.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl {
    public void onCastAvailabilityChanged(boolean castPresent) {
    }

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectivityRecovered() {
    }

    public void onMediaLoadResult(int statusCode) {
    }
}
